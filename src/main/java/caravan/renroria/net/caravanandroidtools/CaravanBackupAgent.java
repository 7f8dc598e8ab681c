/*
 * Carries one string through Android's key/value backup. requestBackup caches it in a static and
 * in default shared preferences and marks the data changed, onBackup writes it as a single
 * CloudUser entity, and onRestore reads it back, stores it under CloudUser and sends it to Unity.
 * requestRestore then either delivers an already restored value once from preferences or asks the
 * system for a restore, whose data comes back through onRestore.
 */
package caravan.renroria.net.caravanandroidtools;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CaravanBackupAgent extends BackupAgent
{
    /**
     * Set by requestBackup, which also stores it under BACKUP_DATA_KEY. onBackup writes the stored
     * value when a fresh process runs the backup, and writes nothing when no value was ever set.
     */
    private static String backupData;
    private static final String CLOUD_USER_KEY = "CloudUser";
    private static final String BACKUP_DATA_KEY = "BackupData";

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        ByteArrayOutputStream backupDataBuffer = new ByteArrayOutputStream();
        DataOutputStream outWriter = new DataOutputStream(backupDataBuffer);

        if(backupData == null)
        {
            // In a fresh process the static is null, so the value that requestBackup saved is read
            // back from preferences.
            backupData = PreferenceManager.getDefaultSharedPreferences(this).getString(BACKUP_DATA_KEY, null);
        }
        if(backupData == null)
        {
            return;
        }
        // writeUTF throws when the encoded string exceeds 65535 bytes, and that IOException leaves
        // onBackup.
        outWriter.writeUTF(backupData);

        byte[] buffer = backupDataBuffer.toByteArray();
        int len = buffer.length;
        data.writeEntityHeader(CLOUD_USER_KEY, len);
        data.writeEntityData(buffer, len);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        while (data.readNextHeader())
        {
            String key = data.getKey();
            int dataSize = data.getDataSize();

            if(CLOUD_USER_KEY.equals(key))
            {
                byte[] b = new byte[dataSize];
                // Exactly dataSize bytes are read, and readUTF reverses the writeUTF framing from
                // onBackup, so both sides must keep the same encoding.
                data.readEntityData(b, 0, dataSize);
                ByteArrayInputStream baInputStream = new ByteArrayInputStream(b);
                DataInputStream in = new DataInputStream(baInputStream);
                String strToWrite = in.readUTF();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Saved under CloudUser, not BackupData, so that requestRestore can later find and
                // hand over the restored value.
                editor.putString(CLOUD_USER_KEY, strToWrite);
                editor.apply();

                UnityPlayer.UnitySendMessage(CaravanTools.gameObjectName, "OnBackupRestore", strToWrite);
            }
            else
            {
                // Entities with other keys must be skipped for readNextHeader to move on to the
                // next one.
                data.skipEntityData();
            }
        }
    }

    public static void requestBackup(Context appContext, String data)
    {
        backupData = data;
        try
        {
            // Both steps sit inside the try, so a failure here is swallowed and the caller gets no
            // signal.
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString(BACKUP_DATA_KEY, data).apply();
            BackupManager backupManager =  new BackupManager(appContext);
            backupManager.dataChanged();
        }
        catch (Exception ignored) { }
    }

    public static void requestRestore(Context appContext)
    {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // A stored CloudUser value means a restore already happened; it is sent to Unity once
            // and then removed. A stored empty value sends nothing, stays in place, and also means
            // no system restore is requested.
            if(prefs.contains(CLOUD_USER_KEY))
            {
                String userFileName = prefs.getString(CLOUD_USER_KEY, "");
                if(!userFileName.isEmpty())
                {
                    UnityPlayer.UnitySendMessage(CaravanTools.gameObjectName, "OnBackupRestore", userFileName);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(CLOUD_USER_KEY);
                    editor.apply();
                }
            }
            else
            {
                BackupManager backupManager = new BackupManager(appContext);
                // The observer overrides nothing; restored data reaches Unity through onRestore
                // instead.
                backupManager.requestRestore(new RestoreObserver()
                {
                });
            }
        }
        catch (Exception ignored) {}
    }
}
