/*
 * Exercises SorceryActivity's helpers under Robolectric: lifecycle hooks, the keep-screen-on
 * timer, device checks, intents for links, sharing, mail and other parts, file paths, screen
 * metrics, file digests and analytics. Each test gets a freshly set-up activity. Calls the
 * activity makes into the engine are recorded in the static ShadowSorceryActivity.received, which
 * create clears first. started idles the main looper before reading the next started intent, and
 * answers makes a VIEW of one exact URL resolve to an activity named after the given package.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gartavio.engine.ShadowSorceryActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SorceryActivityTest {
    ActivityController<SorceryActivity> controller;
    SorceryActivity game;

    @Before
    public void create() {
        ShadowSorceryActivity.received.clear();
        controller = Robolectric.buildActivity(SorceryActivity.class).setup();
        game = controller.get();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started() {
        idle();
        return shadowOf(game).getNextStartedActivity();
    }

    boolean keepsScreenOn() {
        return (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    void answers(String url, String packageName) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = packageName;
        ri.activityInfo.name = packageName + ".Main";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), ri);
    }

    @Test
    public void lifecycleReachesTheEngineCrashReportsAndBackup() throws Exception {
        // The first engine call after create is initBreakpad with the files directory, which is
        // also the path crash reporting uses.
        assertEquals(Arrays.asList("initBreakpad", Constants.FILES_PATH), ShadowSorceryActivity.received.get(0));
        assertEquals(game.getFilesDir().getAbsolutePath(), Constants.FILES_PATH);
        assertTrue(keepsScreenOn());
        // A dump file in that directory is found on resume and logged under the NativeCrashManager
        // tag.
        Files.write(new File(Constants.FILES_PATH, "crash.dmp").toPath(), new byte[1]);
        controller.pause().resume();
        assertTrue(ShadowLog.getLogsForTag("NativeCrashManager").get(0).msg.endsWith("crash.dmp"));
        // Stopping the activity marks its backup data as changed.
        controller.pause().stop();
        assertTrue(shadowOf(new BackupManager(game)).isDataChanged());
    }

    @Test
    public void keepScreenOnEndsNinetySecondsAfterTheLastWake() throws Exception {
        // After 80 seconds the screen is still kept on; hideStatusBar counts as a wake and
        // restarts the 90-second count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        game.hideStatusBar();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, game.getWindow().getDecorView().getSystemUiVisibility());
        // Another 80 seconds makes 160 since the start but only 80 since the wake, so the flag
        // stays set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        Thread.sleep(1500);
        idle();
        assertTrue(keepsScreenOn());
        // Eleven more seconds passes 90 since the wake. The loop then waits up to five seconds of
        // real time, idling as it goes, for the flag to clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        for (int i = 0; i < 50 && keepsScreenOn(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(keepsScreenOn());
        // pleaseFinish takes effect only after the main looper runs.
        game.pleaseFinish();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void deviceAndLookupHelpers() {
        assertNotNull(game.findClass("com.gartavio.sorcery.Json"));
        // An unknown class gives null instead of an exception.
        assertNull(game.findClass("com.gartavio.sorcery.Nothing"));
        // With the ABI held at x86_64, isCrappyDevice depends on the brand: the first brand gives
        // true and the second gives false.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        ShadowBuild.setBrand("Samsung");
        assertTrue(game.isCrappyDevice());
        ShadowBuild.setBrand("google");
        assertFalse(game.isCrappyDevice());
        assertFalse(game.isAmazonDevice());
        // isAmazonDevice follows the installer package name recorded for the app.
        game.getPackageManager().setInstallerPackageName(game.getPackageName(), "com.amazon.venezia");
        assertTrue(game.isAmazonDevice());
        Locale.setDefault(Locale.FRANCE);
        // The locale comes out as language, underscore and country.
        assertEquals("fr_FR", game.getLocale());
        assertEquals("Eighty Days", game.appName());
    }

    @Test
    public void urlsAndTweets() {
        // openURL starts a plain VIEW of the URL.
        game.openURL("https://example.com/a");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/a", i.getDataString());
        answers("http://www.studio.example", "org.browser");
        answers("https://twitter.com/intent/tweet", "org.browser");
        // canTweet stays false while the tweet intent resolves only to a browser, and becomes true
        // once the tweet app's package handles it.
        assertFalse(game.canTweet());
        answers("https://twitter.com/intent/tweet", "com.twitter.android");
        assertTrue(game.canTweet());
        // The message and the link are sent as plain text, joined by one space.
        game.tweet("Round the world", "https://example.com/j", null);
        i = started();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("text/plain", i.getType());
        assertEquals("Round the world https://example.com/j", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Opens the share dialog, idling so that the dialog exists, and returns its custom view.
     */
    ViewGroup share(String existingName, int blockId) {
        game.shareJourney(existingName, blockId);
        idle();
        return (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void shareJourneyAnswersTheChosenName() {
        // With no name and no accounts the view has three children, with the edit field at index
        // 1; pressing Done answers with the empty text.
        ViewGroup group = share("", 1);
        assertEquals(3, group.getChildCount());
        ((EditText) group.getChildAt(1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        group = share("Phileas", 2);
        EditText edit = (EditText) group.getChildAt(1);
        // Typed text replaces the existing name.
        edit.setText("Passepartout");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Pressing Done also closes the dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        AccountManager am = AccountManager.get(game);
        // Only accounts of the tweet app's login type are offered, with the existing name first
        // and the others given an @ prefix; the Google account is left out.
        shadowOf(am).addAccount(new Account("fogg", "com.twitter.android.auth.login"));
        shadowOf(am).addAccount(new Account("@Phileas", "com.twitter.android.auth.login"));
        shadowOf(am).addAccount(new Account("aouda", "com.google"));
        group = share("@Phileas", 3);
        List<String> texts = texts(group);
        assertEquals("Or simply:", texts.get(2));
        assertEquals(Arrays.asList("Use @Phileas", "Use @fogg"), texts.subList(3, 5));
        assertEquals(6, texts.size());
        // Child 5 is the @fogg choice, as the recorded answers below confirm.
        group.getChildAt(5).performClick();
        group = share("Phileas", 4);
        // A name without an @ is offered in quotes.
        assertEquals("Use \"Phileas\"", texts(group).get(3));
        group.getChildAt(4).performClick();

        // The answers reach the engine in order, after the initBreakpad entry at index 0.
        assertEquals(Arrays.asList(
                Arrays.asList("shareJourneyResult", 1, ""),
                Arrays.asList("shareJourneyResult", 2, "Passepartout"),
                Arrays.asList("shareJourneyResult", 3, "@fogg"),
                Arrays.asList("shareJourneyResult", 4, "Phileas")),
                ShadowSorceryActivity.received.subList(1, 5));
    }

    @Test
    public void mailAttachesTheLogsThroughTheFileProvider() throws Exception {
        File files = game.getFilesDir();
        // The attachments are the given file plus the files ending in .log; the .dat file is left
        // out.
        Files.write(new File(files, "engine.txt").toPath(), "e".getBytes());
        Files.write(new File(files, "a.log").toPath(), "a".getBytes());
        Files.write(new File(files, "b.dat").toPath(), "b".getBytes());
        game.mailTo("help@example.com", new File(files, "engine.txt").getPath());
        Intent i = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
        assertArrayEquals(new String[] {"help@example.com"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject starts with the app name and its version.
        assertTrue(i.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Eighty Days v1.0 ("));
        ArrayList<Uri> uris = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Files are attached as content URIs under the app's provider authority, not as file
        // paths.
        assertEquals(Arrays.asList(
                Uri.parse("content://com.gartavio.eightydays/files/engine.txt"),
                Uri.parse("content://com.gartavio.eightydays/files/a.log")), uris);
        // Without a file path, no attachment extra is added.
        game.mailTo("help@example.com", null);
        assertNull(started().getExtras().get(Intent.EXTRA_STREAM));
    }

    @Test
    public void pathsAndScreenInfo() {
        // Documents live in the files directory, and public documents in the shared Downloads
        // directory.
        assertEquals(game.getFilesDir().getAbsolutePath(), game.getDocumentsDir());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                game.getPublicDocumentsDir());
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.gartavio.eightydays/main.1.com.gartavio.eightydays.obb").getAbsolutePath(),
                game.getExpansionFilePath());
        // The default app has no patch and no mounted OBB, so both paths are null.
        assertNull(game.getPatchFilePath());
        assertNull(game.getMountedObbPath());

        // getScreenInfo returns nine numbers: slot 0 is the density and slot 3 the width of the
        // decor view.
        float[] info = game.getScreenInfo();
        assertEquals(9, info.length);
        assertEquals(game.getResources().getDisplayMetrics().density, info[0], 0);
        assertEquals(game.getWindow().getDecorView().getWidth(), info[3], 0);
        // The density follows densityDpi, not the density field: 320 gives 2, matching 320 / 160,
        // although the field says 20. An out-of-range 8000 falls back to 1.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDensity(20f);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDensityDpi(320);
        assertEquals(2f, game.getScreenInfo()[0], 0);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDensityDpi(8000);
        assertEquals(1f, game.getScreenInfo()[0], 0);
    }

    @Test
    public void md5OfAFile() throws Exception {
        File f = new File(game.getFilesDir(), "f");
        Files.write(f.toPath(), "abc".getBytes());
        // The digest is 32 lowercase hex characters, and a missing file gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", game.getMD5(f.getPath()));
        Files.write(f.toPath(), "sorcery302".getBytes());
        assertEquals("0049a209366550f714d4d14688d91c3d", game.getMD5(f.getPath()));
        assertNull(game.getMD5(new File(game.getFilesDir(), "none").getPath()));
    }

    @Test
    public void partsLaunchOrFallBackToTheStores() {
        // isPartInstalled(n) looks for the package name with n appended; only part 2 is installed
        // here.
        PackageInfo part = new PackageInfo();
        part.packageName = "com.gartavio.sorcery2";
        shadowOf(game.getPackageManager()).installPackage(part);
        assertTrue(game.isPartInstalled(2));
        assertFalse(game.isPartInstalled(3));
        // With nothing to handle a store link, openPart starts nothing.
        game.openPart(3);
        assertNull(started());
        // When only a browser answers, the web store page is opened.
        answers("https://play.google.com/store/apps/details?id=com.gartavio.sorcery3", "org.browser");
        game.openPart(3);
        assertEquals("https://play.google.com/store/apps/details?id=com.gartavio.sorcery3", started().getDataString());
        // Once the store app handles the market scheme, that link is used instead.
        answers("market://details?id=com.gartavio.sorcery3", "com.android.vending");
        game.openPart(3);
        assertEquals("market://details?id=com.gartavio.sorcery3", started().getDataString());
        // With the manufacturer set, the other store's scheme is used once its app handles it.
        ShadowBuild.setManufacturer("Amazon");
        answers("amzn://apps/android?p=com.gartavio.sorcery3", "com.amazon.venezia");
        game.openPart(3);
        assertEquals("amzn://apps/android?p=com.gartavio.sorcery3", started().getDataString());
    }

    @Test
    public void analyticsHitsCarryTheSetFields() {
        // The same tracking id returns the same tracker.
        com.google.analytics.tracking.android.Tracker t = game.gaiTrackerWithTrackingId("UA-1");
        assertEquals(t, game.gaiTrackerWithTrackingId("UA-1"));
        Map<String, String> event = game.gaiEvent("journey", "arrive", "Suez", game.boxLong(12));
        // A TreeMap sorts the keys, so the string comparison does not depend on the map's own
        // order.
        assertEquals("{&ea=arrive, &ec=journey, &el=Suez, &ev=12, &t=event}", new java.util.TreeMap<String, String>(event).toString());
        // A field set on the tracker is merged into the hit, which is logged under the GAV3 tag
        // with the tracking id.
        game.gaiTrackerSet(t, "&cd", "Map");
        game.gaiTrackerSend(t, event);
        assertEquals("UA-1 hit {&cd=Map, &ea=arrive, &ec=journey, &el=Suez, &ev=12, &t=event}",
                ShadowLog.getLogsForTag("GAV3").get(0).msg);
    }
}
