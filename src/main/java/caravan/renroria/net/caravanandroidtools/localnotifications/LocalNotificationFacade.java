/*
 * Entry points that turn a notification request into an intent for the notification service, which
 * schedules or cancels the alarms; both only start the service and do not wait for its result.
 */
package caravan.renroria.net.caravanandroidtools.localnotifications;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

public class LocalNotificationFacade {

    public static boolean createLocalNotification(Context context, int delay, String title, boolean useSound, boolean useVibration, String message, int id) {
        boolean ok = false;
        try {
            Intent myIntent = new Intent(context, LocalNotificationService.class);
            myIntent.putExtra("channel", "net.renroria.toonblast.notification");
            myIntent.putExtra("title", title);
            // message must be Base64 text, and the decoded bytes are read as UTF-8; bad input
            // throws, is caught, and makes the call return false.
            myIntent.putExtra("message", new String(Base64.decode(message, Base64.DEFAULT), "UTF-8"));
            myIntent.putExtra("useVibration", useVibration);
            myIntent.putExtra("useSound", useSound);
            myIntent.putExtra("delay", delay);
            myIntent.putExtra("id", id);
            context.startService(myIntent);
            // true only means that the service start was requested.
            ok = true;
        } catch (Exception e) {
            Log.e("PeakApi", "Can not set local notification!", e);
        }
        return ok;
    }

    public static void cancelNotifications(Context context) {
        try {
            Intent myIntent = new Intent(context, LocalNotificationService.class);
            myIntent.putExtra("isCancel", true);
            context.startService(myIntent);
        } catch (Exception e) {
            Log.e("PeakApi", "Can not cancel all local notification!", e);
        }
    }

}
