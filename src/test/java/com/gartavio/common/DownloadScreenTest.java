/*
 * Drives the expansion download screen under Robolectric. Each test boots the launcher with no
 * expansion file in place, which takes it to the download screen. The test then feeds it download
 * states or clicks its buttons and checks the label, the progress bar and the two buttons. open
 * starts the service once per test, and clicks that reach the service come back to the screen as
 * state changes. assertScreen is the shared check, and text builds the label the library gives a
 * state.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartavio.host.Host;
import com.gartavio.sorcery.BootActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    /**
     * The service the screen talks to; the mobile data test reads its shared preferences.
     */
    PlayStoreDownloadService service;
    PlayStoreDownloadActivity screen;
    ProgressBar bar;
    TextView label;
    Button button1, button2;

    /**
     * Runs before each test. The views are found by position in the screen's layout: child 1 of
     * the root is the bar, child 2 the label, and child 3 a row holding the two buttons, so
     * reordering that layout breaks every test here.
     */
    @Before
    public void open() throws Exception {
        service = Host.serve(PlayStoreDownloadService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), BootActivity.class);
        // The cast holds only if the launcher, finding no expansion file, went on to the download
        // screen.
        screen = (PlayStoreDownloadActivity) Host.follow(Robolectric.buildActivity(BootActivity.class, launch).setup().get());
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        bar = (ProgressBar) root.getChildAt(1);
        label = (TextView) root.getChildAt(2);
        button1 = (Button) ((ViewGroup) root.getChildAt(3)).getChildAt(0);
        button2 = (Button) ((ViewGroup) root.getChildAt(3)).getChildAt(1);
    }

    /**
     * The library's string for a state plus a full stop; assertScreen compares only the start of
     * the label, so any text after it still passes.
     */
    String text(int state) {
        return RuntimeEnvironment.getApplication().getString(
                com.google.android.vending.expansion.downloader.Helpers.getDownloaderStringResourceIDFromState(state)) + ".";
    }

    void click(Button b) {
        b.performClick();
        // A click may post work to the main looper; idling runs that work so the test sees its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null action means the button is hidden, but button1 becomes INVISIBLE and keeps its space
     * while button2 becomes GONE.
     */
    void assertScreen(String labelStart, int barVisibility, String action1, String action2) {
        assertTrue(label.getText().toString(), label.getText().toString().startsWith(labelStart));
        assertEquals(barVisibility, bar.getVisibility());
        assertEquals(action1 == null ? View.INVISIBLE : View.VISIBLE, button1.getVisibility());
        if (action1 != null) assertEquals(action1, button1.getText().toString());
        assertEquals(action2 == null ? View.GONE : View.VISIBLE, button2.getVisibility());
        if (action2 != null) assertEquals(action2, button2.getText().toString());
    }

    @Test
    public void theLicenceRefusalReachesTheScreen() {
        // The connected service first reports that it is idle, then its start is refused.
        assertScreen("Downloading game data", View.VISIBLE, "Pause", null);
        Host.deliverStarts(service);
        assertScreen(text(IDownloaderClient.STATE_FAILED_UNLICENSED), View.INVISIBLE, null, null);
    }

    @Test
    public void eachStateShowsItsLabelBarAndButtons() {
        String downloading = "Downloading game data from the Play Store.";
        // Connecting and roaming both show the general downloading text; only connecting makes the
        // bar indeterminate, as no total is known yet.
        screen.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING);
        assertScreen(downloading, View.VISIBLE, "Pause", null);
        assertTrue(bar.isIndeterminate());
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_ROAMING);
        assertScreen(downloading, View.VISIBLE, "Pause", null);
        assertFalse(bar.isIndeterminate());
        // Pausing by request turns the single button into Resume.
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        assertScreen(text(IDownloaderClient.STATE_PAUSED_BY_REQUEST), View.VISIBLE, "Resume", null);
        // Wi-Fi off with no mobile data permission is the only state here that shows both buttons.
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        assertScreen(text(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION), View.VISIBLE,
                "Use mobile data", "Wi-Fi settings");
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertScreen(text(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION), View.VISIBLE, "Use mobile data", null);
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_WIFI);
        assertScreen(text(IDownloaderClient.STATE_PAUSED_NEED_WIFI), View.VISIBLE, "Wi-Fi settings", null);
        screen.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_SDCARD_FULL);
        assertScreen(text(IDownloaderClient.STATE_FAILED_SDCARD_FULL), View.VISIBLE, "Storage settings", null);
        screen.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        // These two failures show the screen's own wording instead of the library's, hide the bar
        // and offer Retry.
        assertScreen("Sorry, the Google Play Store is not responding.", View.INVISIBLE, "Retry", null);
        screen.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
        assertScreen("Sorry, an unknown problem occurred!", View.INVISIBLE, "Retry", null);
        screen.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_CANCELED);
        // A cancelled download leaves nothing to press.
        assertScreen(text(IDownloaderClient.STATE_FAILED_CANCELED), View.INVISIBLE, null, null);
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE);
        assertScreen(text(IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE), View.VISIBLE, null, null);
        assertTrue(bar.isIndeterminate());
        screen.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        // Completion sets the bar to 100 of 100, whatever it held before.
        screen.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertScreen("Download complete!", View.VISIBLE, "Let's go!", null);
        assertEquals(100, bar.getProgress());
        assertEquals(100, bar.getMax());
    }

    @Test
    public void progressScalesTheByteCountsDown() {
        screen.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        // The byte counts do not fit in an int, so both are divided by the same factor: 2^32 / 256
        // gives a maximum of 2^24, and 3·2^30 / 256 gives a progress of 3·2^22, keeping the ratio
        // at 3/4.
        screen.onDownloadProgress(new DownloadProgressInfo(1L << 32, 3L << 30));
        assertEquals(1 << 24, bar.getMax());
        assertEquals(3 << 22, bar.getProgress());
    }

    @Test
    public void pauseAndResumeComeBackAsTheServiceState() {
        // The first click pauses. The second resumes, which restarts the service and so ends in
        // the same licence refusal as the first test.
        click(button1);
        assertScreen(text(IDownloaderClient.STATE_PAUSED_BY_REQUEST), View.VISIBLE, "Resume", null);
        click(button1);
        assertScreen(text(IDownloaderClient.STATE_FAILED_UNLICENSED), View.INVISIBLE, null, null);
    }

    @Test
    public void mobileDataSetsTheCellularFlagThenContinues() {
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        click(button1);
        // Allowing mobile data stores flag value 1 in the service's preferences before the
        // download continues.
        assertEquals(1, service.getSharedPreferences(DownloaderService.PREFERENCES, Context.MODE_PRIVATE)
                .getInt(DownloaderService.FLAGS, 0));
        assertScreen(text(IDownloaderClient.STATE_FAILED_UNLICENSED), View.INVISIBLE, null, null);
    }

    @Test
    public void buttonsOpenSettingsOrGoBackToTheLauncher() {
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        click(button2);
        // In the Wi-Fi state the second button opens the Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // An unavailable card also offers the storage settings, and opening any settings screen
        // leaves the download screen open.
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE);
        click(button1);
        assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(screen.isFinishing());
        screen.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
        // Retry starts the launcher again and finishes this screen, so the expansion file checks
        // run once more.
        click(button1);
        assertEquals(BootActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLabelNoActionKnowsThrows() {
        // The action is chosen by the button's text, so a label that matches no action makes the
        // click throw.
        button1.setText("Dance");
        assertThrows(RuntimeException.class, button1::performClick);
    }
}
