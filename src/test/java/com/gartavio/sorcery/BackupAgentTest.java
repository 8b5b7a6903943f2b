/*
 * Feeds the backup agent a restore of three entities. Each key is a prefix, a colon and the
 * absolute path to write. The test then checks that the agent's log shows each file restored in
 * turn, with its byte count.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {
    @Test
    public void restoreReachesEachFileUnderItsKey() throws Exception {
        // The agent must be the one the manifest names, or the backup system would not call it.
        assertEquals(SorceryBackupAgent.class.getName(),
                RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);
        SorceryBackupAgent agent = Robolectric.setupBackupAgent(SorceryBackupAgent.class);
        String files = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        String save = files + "/sorcerySaveState.json", defaults = files + "/NSUserDefaults";
        String cloud = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "com.gartavio.eightydays.cloudsave").getAbsolutePath();
        // onRestore needs a descriptor for the new state, and a temporary file serves as one.
        File state = File.createTempFile("state", null);
        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("GameState:" + save, "{\"at\":\"Suez\"}"))
                .addEntity(BackupDataEntity.create("NSUserDefaults:" + defaults, "sound=1"))
                .addEntity(BackupDataEntity.create("CloudSave:" + cloud, "{}"))
                .build(), 1, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        List<String> log = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SorceryBackupAgent")) {
            log.add(item.msg);
        }
        // The byte counts are the entity sizes: the save text has 13 characters, sound=1 has 7 and
        // {} has 2. The log order follows the input order.
        assertEquals(List.of("Restoring " + save + " (13 bytes)", "Finished restoring " + save,
                "Restoring " + defaults + " (7 bytes)", "Finished restoring " + defaults,
                "Restoring " + cloud + " (2 bytes)", "Finished restoring " + cloud), log);
    }
}
