/*
 * Stand-in for HockeySDK's NativeCrashManager (not in the served HockeySDK 3.6.2). The crash
 * server is not rebuilt: the native dumps are found and logged, not uploaded.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class NativeCrashManager {
    private static final String TAG = "NativeCrashManager";

    public static void handleDumpFiles(Activity activity, String identifier) {
        File[] dumps = new File(Constants.FILES_PATH).listFiles();
        if (dumps == null) {
            return;
        }
        for (File dump : dumps) {
            if (dump.getName().endsWith(".dmp")) {
                Log.i(TAG, "Native crash dump for " + identifier + ": " + dump.getAbsolutePath());
            }
        }
    }
}
