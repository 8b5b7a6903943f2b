/*
 * Boots the launcher with and without expansion files and checks which screen it opens next. place
 * writes empty files of an exact length into the obb folder. boot runs the launcher through setup,
 * and next reads the class name of the component it started. The file names follow the
 * main.<version>.<package>.obb and patch.<version>.<package>.obb patterns.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.gartavio.eightydays.EightyDays;
import com.gartavio.host.Host;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String GAME = SorceryActivity.class.getName();
    static final String DOWNLOAD = com.gartavio.common.PlayStoreDownloadActivity.class.getName();

    /**
     * An app that reports a patch of version 2 and 10 bytes; the patch test selects it through
     * Config.
     */
    public static class PatchedApp extends EightyDays {
        @Override public boolean hasPatch() { return true; }
        @Override public int patchVersion() { return 2; }
        @Override public long patchSize() { return 10; }
    }

    static void place(String name, long size) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.gartavio.eightydays");
        dir.mkdirs();
        // setLength gives the file its size without writing any data, and the launcher checks only
        // that the file exists and has that length.
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) {
            f.setLength(size);
        }
    }

    /**
     * setup runs create, start and resume, so the launcher has already chosen and started the next
     * screen when this returns.
     */
    static Activity boot(Uri data) {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setData(data)
                .setClass(RuntimeEnvironment.getApplication(), BootActivity.class);
        return Robolectric.buildActivity(BootActivity.class, i).setup().get();
    }

    static String next(Activity boot) {
        // The launcher finishes itself after starting the next screen.
        assertTrue(boot.isFinishing());
        return shadowOf(boot).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutTheExpansionFileTheDownloadScreenOpens() {
        assertEquals(DOWNLOAD, next(boot(null)));
    }

    @Test
    public void theExpansionFileOpensTheGameOnlyAtItsSize() throws Exception {
        // One byte short of the reported size of 1048576 still counts as missing.
        place("main.1.com.gartavio.eightydays.obb", 1048575);
        assertEquals(DOWNLOAD, next(boot(null)));
        place("main.1.com.gartavio.eightydays.obb", 1048576);
        assertEquals(GAME, next(boot(null)));
    }

    @Test
    @Config(application = PatchedApp.class)
    public void aPatchMustBeThereToo() throws Exception {
        place("main.1.com.gartavio.eightydays.obb", 1048576);
        // With the main file correct but no patch file, the download screen still opens.
        assertEquals(DOWNLOAD, next(boot(null)));
        place("patch.2.com.gartavio.eightydays.obb", 10);
        assertEquals(GAME, next(boot(null)));
    }

    @Test
    public void theLaunchUriReachesTheGameOnce() throws Exception {
        place("main.1.com.gartavio.eightydays.obb", 1048576);
        SorceryActivity game = (SorceryActivity) Host.follow(boot(Uri.parse("eightydays://journey/42")));
        // The URI is handed over only once: a second read gives null.
        assertEquals("eightydays://journey/42", game.maybeGetURL());
        assertNull(game.maybeGetURL());
    }
}
