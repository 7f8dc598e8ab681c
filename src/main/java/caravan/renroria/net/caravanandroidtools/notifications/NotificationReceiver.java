/*
 * Turns a broadcast carrying "title" and "body" extras into a notification on the local
 * notifications channel.
 */
package caravan.renroria.net.caravanandroidtools.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // These extras are set by NotificationService.scheduleNotificationWithContext; an absent
        // one reads as null.
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        NotificationDisplayer displayer = new NotificationDisplayer(
                context,
                "net.renroria.notifications.local",
                "Offline Notifications"
        );
        displayer.displayNotification(title, body);
    }

}
