/*
 * Checks the round trip of CaravanTools.backupData through CaravanBackupAgent: data is stored and
 * marked changed, written out as one "CloudUser" entity, read back on restore, and handed to Unity
 * by restoreData. Mockito mocks stand in for the system's backup streams. A second test clears the
 * agent's static field by reflection, to show that a backup in a fresh process falls back to the
 * stored value.
 */
package caravan.renroria.net.caravanandroidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaravanBackupAgentTest {

    @Test
    public void backedUpDataIsRestoredToUnity() throws Exception {
        CaravanActivity activity = Host.start(null).get();
        CaravanTools.backupData("{\"user\":\"ada\"}");
        // Storing data tells the BackupManager that something changed, so the system will schedule
        // a backup.
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());

        // The system runs the agent and hands in its output, then its input on a new install.
        CaravanBackupAgent agent = Robolectric.setupBackupAgent(CaravanBackupAgent.class);
        BackupDataOutput output = mock(BackupDataOutput.class);
        agent.onBackup(null, output, null);
        ArgumentCaptor<byte[]> written = ArgumentCaptor.forClass(byte[].class);
        verify(output).writeEntityHeader("CloudUser", 16);
        verify(output).writeEntityData(written.capture(), eq(16));
        byte[] bytes = written.getValue();
        assertEquals("\0\16{\"user\":\"ada\"}", new String(bytes, "UTF-8"));

        BackupDataInput input = mock(BackupDataInput.class);
        // Two entities, then the end: "Other" with 3 bytes, then "CloudUser" with the bytes
        // written above.
        when(input.readNextHeader()).thenReturn(true, true, false);
        when(input.getKey()).thenReturn("Other", "CloudUser");
        when(input.getDataSize()).thenReturn(3, bytes.length);
        // Copies the written bytes into the agent's buffer, as the system would on restore.
        when(input.readEntityData(any(byte[].class), eq(0), eq(bytes.length))).thenAnswer(call -> {
            System.arraycopy(bytes, 0, call.getArgument(0), 0, bytes.length);
            return bytes.length;
        });
        agent.onRestore(input, 1, null);
        // The entity with the other key is skipped rather than read.
        verify(input).skipEntityData();

        CaravanTools.restoreData();
        CaravanTools.restoreData();

        assertEquals(List.of("NativeSupportToolProxy.OnBackupRestore({\"user\":\"ada\"})",
                "NativeSupportToolProxy.OnBackupRestore({\"user\":\"ada\"})"), Host.messages());
        // The restored value is not kept under the "CloudUser" key of the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("CloudUser"));
        // With nothing stored the second call asked the backup manager for a restore.
        assertTrue(ShadowLog.getLogsForTag("BackupManager").get(0).msg.startsWith("requestRestore"));
    }

    @Test
    public void aFreshProcessBacksUpTheLastRequestedData() throws Exception {
        Host.start(null).get();
        // backupData is the agent's static in-memory copy; clearing it mimics a new process.
        Field inMemory = CaravanBackupAgent.class.getDeclaredField("backupData");
        inMemory.setAccessible(true);
        inMemory.set(null, null);
        CaravanBackupAgent agent = Robolectric.setupBackupAgent(CaravanBackupAgent.class);
        BackupDataOutput nothingYet = mock(BackupDataOutput.class);
        agent.onBackup(null, nothingYet, null);
        // With nothing stored and nothing in memory, onBackup writes no entity at all.
        verify(nothingYet, never()).writeEntityHeader(any(), anyInt());

        CaravanTools.backupData("ada");
        // The system runs the backup later, in a process where only the stored value is left.
        inMemory.set(null, null);
        BackupDataOutput output = mock(BackupDataOutput.class);
        agent.onBackup(null, output, null);
        // 5 is the 3 bytes of "ada" plus the two-byte length prefix.
        verify(output).writeEntityHeader("CloudUser", 5);
        verify(output).writeEntityData(any(byte[].class), eq(5));
    }
}
