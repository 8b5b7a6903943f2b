/*
 * Registers three file backup helpers with Android's backup service. They cover the saved game
 * state and user-defaults file in the app's files directory, plus a cloud-save file in the public
 * Downloads directory. Each helper is built with an absolute path, which works together with the
 * getFilesDir override.
 */
package com.gartavio.sorcery;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInputStream;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SorceryBackupAgent extends BackupAgentHelper {
    private static final String TAG = "SorceryBackupAgent";

    static public class MyFile extends FileBackupHelper {
        MyFile(Context context, File dir, String name) {
            // The helper receives the full absolute path, not a name relative to the files
            // directory.
            super(context, new File(dir, name).getAbsolutePath());
        }
        
        @Override public void restoreEntity(BackupDataInputStream data) {
            Log.i(TAG, "Restoring " + data.getKey() + " (" + data.size() + " bytes)");
            // Logging wraps the inherited restore so that each restored key and its size show in
            // the log.
            super.restoreEntity(data);
            Log.i(TAG, "Finished restoring " + data.getKey());
        }
    }

    // Root directory, so the helpers' absolute file paths resolve as given
    @Override
    public File getFilesDir() {
        return new File("/");
    }

    @Override
    public void onCreate() {
        // super is needed here because this class's own getFilesDir returns the root.
        File dir = super.getFilesDir();
        // Each helper key names its entity in the backup set, so renaming a key stops data saved
        // under the old key from being restored.
        addHelper("GameState", new MyFile(this, dir, "sorcerySaveState.json"));
        addHelper("NSUserDefaults", new MyFile(this, dir, "NSUserDefaults"));
        File cloudSaveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file name is the package name followed by .cloudsave.
        String cloudSaveFile = getApplicationInfo().packageName + ".cloudsave";
        addHelper("CloudSave", new MyFile(this, cloudSaveDir, cloudSaveFile));
    }
}
