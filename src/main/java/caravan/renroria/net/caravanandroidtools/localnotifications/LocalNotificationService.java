/*
 * Turns requests from the facade into alarms: each intent either schedules one broadcast to the
 * notification displayer after a delay in seconds, or cancels pending broadcasts. Intents are
 * handled one at a time on the service's worker thread, and the alarm manager is fetched on the
 * first request and kept for later ones.
 */
package caravan.renroria.net.caravanandroidtools.localnotifications;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class LocalNotificationService extends IntentService {
    AlarmManager am = null;

    public LocalNotificationService() {
        super("LocalNotificationService");
    }

    @Override
    public void onHandleIntent(Intent workIntent) {

        try {
            Log.d("PeakApi", "Will handle local notification");

            // cancelNotifications uses am, so it depends on this lookup having run first.
            if (am == null) {
                am = (AlarmManager) getSystemService(ALARM_SERVICE);
            }

            boolean isCancel = workIntent.getExtras().getBoolean("isCancel");
            if (isCancel) {
                Log.d("PeakApi", "Cancelling notifications.");
                this.cancelNotifications();
            } else {
                Log.d("PeakApi", "Setting notifications.");

                //Get the intent extras
                String channel = workIntent.getStringExtra("channel");
                String title = workIntent.getStringExtra("title");
                String message = workIntent.getStringExtra("message");
                boolean useVibration = workIntent.getBooleanExtra("useVibration", false);
                boolean useSound = workIntent.getBooleanExtra("useSound", false);
                int delay = workIntent.getIntExtra("delay", 0);
                int id = workIntent.getIntExtra("id", 1);
                setOneTimeAlarm(id, channel, title, message, delay, useSound, useVibration);
            }
        } catch (Exception e) {
            Log.e("PeakApi", "Can not handle local notification request", e);
        }

    }

    public boolean setOneTimeAlarm(int id, String channel, String title, String message, int delay, boolean useSound, boolean useVibration) {
        boolean ok = false;
        try {
            Calendar targetDate = Calendar.getInstance();
            // delay is in seconds: 3600 schedules the alarm an hour from now, and 0 or less gives
            // a time already due.
            targetDate.add(Calendar.SECOND, delay);
            Log.d("PeakApi", "Target date:" + targetDate.toString() + " with id " + id + " msg:" + message);

            Intent myIntent = new Intent(this, LocalNotificationDisplayer.class);
            myIntent.putExtra("theTargetClass", "caravan.renroria.net.caravanandroidtools.CaravanActivity");
            myIntent.putExtra("channel", channel);
            myIntent.putExtra("title", title);
            myIntent.putExtra("message", message);
            myIntent.putExtra("useVibration", useVibration);
            myIntent.putExtra("useSound", useSound);
            myIntent.putExtra("id", id);

            // The id is the request code; FLAG_CANCEL_CURRENT drops any pending broadcast with
            // that id, so scheduling id 5 twice keeps only the newer alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // RTC uses wall-clock time and does not wake a sleeping device.
            am.set(AlarmManager.RTC, targetDate.getTimeInMillis(), pendingIntent);
            ok = true;
        } catch (Exception e) {
            Log.e("PeakApi", "Can not set local notification!", e);
        }
        return ok;
    }

    public void cancelNotifications() {
        Intent myIntent = new Intent(this, LocalNotificationDisplayer.class);
        // PendingIntent matching ignores extras, so rebuilding the displayer intent with request
        // codes 0 through 30 finds any alarm scheduled under those ids, and cancel removes it.
        for (int i = 0; i <= 30; i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (pendingIntent != null) {
                am.cancel(pendingIntent);
            }
        }
    }

}
