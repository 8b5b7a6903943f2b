/*
 * Covers the game's Json helper. decode turns text into org.json objects and arrays or plain Java
 * values. decodeMap accepts only an object. encode writes maps and lists back as compact JSON.
 * Null passes through all three as null.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {
    @Test
    public void decodeGivesEachKindOfValue() throws Exception {
        // Objects and arrays stay as org.json types and are not turned into Java collections.
        assertTrue(Json.decode("{\"a\":1}") instanceof JSONObject);
        assertTrue(Json.decode("[1]") instanceof JSONArray);
        assertEquals("Suez", Json.decode("\"Suez\""));
        // Whole numbers come back as Integer and fractions as Double, so assertEquals matches 80
        // and 1.5 exactly.
        assertEquals(80, Json.decode("80"));
        assertEquals(1.5, Json.decode("1.5"));
        assertEquals(true, Json.decode("true"));
        assertNull(Json.decode(null));
        // Malformed text fails with the parser's JSONException instead of returning null.
        assertThrows(JSONException.class, () -> Json.decode("{oops"));
    }

    @Test
    public void decodeMapTakesOnlyAnObject() throws Exception {
        Map<String, Object> m = Json.decodeMap("{\"a\":{\"b\":[1]}}");
        // The nested object stays a JSON value, whose toString gives compact text.
        assertEquals("{\"b\":[1]}", m.get("a").toString());
        // A top-level array is refused even though it is valid JSON.
        assertThrows(JSONException.class, () -> Json.decodeMap("[1]"));
        assertNull(Json.decodeMap(null));
    }

    @Test
    public void encodeWalksMapsAndLists() throws Exception {
        Map<String, Object> inner = new LinkedHashMap<String, Object>();
        inner.put("days", 80);
        inner.put("route", Arrays.asList("London", "Suez"));
        Map<String, Object> outer = new LinkedHashMap<String, Object>();
        outer.put("journey", inner);
        outer.put("done", true);
        assertEquals("{\"journey\":{\"days\":80,\"route\":[\"London\",\"Suez\"]},\"done\":true}", Json.encode(outer));
        // Lists can nest to any depth, and mixed element types keep their own forms.
        assertEquals("[\"a\",[1,2.5]]", Json.encode(Arrays.asList("a", Arrays.asList(1, 2.5))));
        assertNull(Json.encode(null));
    }
}
