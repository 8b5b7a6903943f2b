/*
 * Runs the game's Parse bridge against a local ParseServer. init points the Parse SDK at that
 * server and initialises it through the game. Each bridge call takes a request id and answers the
 * engine asynchronously. result waits until the answer for that id appears in
 * ShadowSorceryActivity.received. stop shuts the server down and resets the SDK after each test.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.gartavio.engine.ShadowSorceryActivity;
import com.gartavio.parse.ParseServer;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {
    ParseServer server;
    SorceryActivity game;

    @Before
    public void init() throws Exception {
        server = new ParseServer();
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the SDK starts, and the server URL goes into the
        // app's metadata under the key the Parse SDK reads.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.parse.SERVER_URL", server.url());
        // received is static, so answers left by an earlier test are cleared first.
        ShadowSorceryActivity.received.clear();
        game = Robolectric.buildActivity(SorceryActivity.class).setup().get();
        game.parseInit("eightydays", "client-key");
    }

    @After
    public void stop() {
        server.stop();
        ParseReset.reset();
    }

    /** What the engine got for the request, once it has come. */
    Object result(int requestId) throws Exception {
        // Polls up to 500 times with a 20 ms sleep each time, about ten seconds in all, idling the
        // main looper so posted answers are delivered. An answer is a three-element call whose
        // second element is the request id and whose third is the result.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (List<Object> call : ShadowSorceryActivity.received) {
                if (call.size() == 3 && call.get(1).equals(requestId)) {
                    return call.get(2);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no result for " + requestId);
    }

    /**
     * Saves a Journey with one city and waits until the save succeeds, using the city's hashCode
     * as the request id.
     */
    ParseObject journey(String city) throws Exception {
        ParseObject o = game.parseNewObject("Journey");
        // Values are passed as JSON text, so a string needs its quotes.
        game.parseAddKey(o, "city", "\"" + city + "\"");
        game.parseSave(city.hashCode(), o);
        assertEquals(true, result(city.hashCode()));
        return o;
    }

    @Test
    public void saveThenFetchRoundTrip() throws Exception {
        ParseObject o = game.parseNewObject("Journey");
        game.parseAddKey(o, "days", "80");
        game.parseAddKey(o, "route", "[\"London\",\"Suez\"]");
        game.parseAddKey(o, "party", "{\"size\":2}");
        game.parseAddKey(o, "done", "true");
        // Text that does not parse is dropped; the fetched object below has no such key.
        game.parseAddKey(o, "bad", "{oops");
        game.parseSave(1, o);
        assertEquals(true, result(1));
        // The fetch is built from the class name and the id of the saved object.
        game.parseFetch(2, game.parseNewObjectId("Journey", game.parseObjectId(o)));
        JSONObject fetched = new JSONObject((String) result(2));
        assertEquals(80, fetched.getInt("days"));
        assertEquals("Suez", fetched.getJSONArray("route").getString(1));
        assertEquals(2, fetched.getJSONObject("party").getInt("size"));
        assertEquals(true, fetched.getBoolean("done"));
        assertFalse(fetched.has("bad"));
        // Fetched objects also carry the object id and the update time in seconds; the time check
        // allows 60 seconds of slack.
        assertEquals(game.parseObjectId(o), fetched.getString("__parse_objectId"));
        assertEquals(System.currentTimeMillis() / 1000.0, fetched.getDouble("__parse_updatedAt"), 60);
    }

    @Test
    public void queryFindsOnlyTheEqualObjects() throws Exception {
        String suez = game.parseObjectId(journey("Suez"));
        journey("Bombay");
        ParseQuery<ParseObject> q = game.parseNewQuery("Journey");
        // Only the object whose city equals Suez comes back.
        game.parseWhereEqualTo(q, "city", "\"Suez\"");
        game.parseFind(3, q);
        JSONArray found = new JSONArray((String) result(3));
        assertEquals(1, found.length());
        assertEquals(suez, found.getJSONObject(0).getString("__parse_objectId"));
    }

    @Test
    public void cloudFunctionResultReachesTheEngine() throws Exception {
        // Calls the same function twice, first with an array and then with an object.
        game.parseCallFunction(4, "echo", "[1]");
        game.parseCallFunction(5, "echo", "{\"name\":\"Fogg\"}");
        assertEquals("{\"name\":\"Fogg\"}", result(5));
        // received also holds the initBreakpad entry recorded at setup, so subtracting one leaves
        // a single answer. By the time request 5 has answered, request 4 has sent nothing back.
        assertEquals(1, ShadowSorceryActivity.received.size() - 1);
    }

    @Test
    public void serverErrorsAnswerFalseOrNull() throws Exception {
        // Saving to an id the server does not have answers false, while the failed fetch, find and
        // function call answer null.
        ParseObject missing = game.parseNewObjectId("Journey", "nowhere");
        game.parseAddKey(missing, "days", "1");
        game.parseSave(6, missing);
        assertEquals(false, result(6));
        game.parseFetch(7, game.parseNewObjectId("Journey", "nowhere"));
        assertNull(result(7));
        game.parseFind(8, game.parseNewQuery("No-Class"));
        assertNull(result(8));
        game.parseCallFunction(9, "no-function", "{}");
        assertNull(result(9));
    }

    @Test
    public void automaticUserIsTheCurrentUser() {
        game.parseEnableAutomaticUser();
        assertNotNull(game.parseCurrentUser());
        // Each call returns the very same user object.
        assertSame(game.parseCurrentUser(), game.parseCurrentUser());
    }
}
