/*
 * Checks that the app reads its expansion settings from its assets when it starts, and that it
 * refuses to start without them.
 */
package com.gartavio.eightydays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startReadsTheExpansionSettings() {
        // Robolectric has already created this app from the manifest, so these values were read
        // from its own assets.
        EightyDays app = (EightyDays) RuntimeEnvironment.getApplication();
        assertEquals(1, app.obbVersion());
        assertEquals(1048576L, app.obbSize());
        assertTrue(app.canShare());
    }

    @Test
    public void startStopsWithoutTheSettingsFile() {
        // Swapping in the system assets hides the app's own files, so onCreate finds no settings
        // and throws.
        EightyDays app = new EightyDays() {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertThrows(RuntimeException.class, app::onCreate);
    }
}
