/*
 * Fires when an alarm set by PeakNotifications goes off and passes the intent's title and body
 * extras to NotificationDisplayer, which posts them on the local channel.
 */
package net.renroria.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver {

    public LocalNotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // This id differs from the push-message channel, so these notifications get their own
        // channel settings.
        String channelId = "net.renroria.notifications.local";
        String channelName = "Offline Notifications";

        NotificationDisplayer notificationDisplayer = new NotificationDisplayer(context, channelId, channelName);
        notificationDisplayer.displayNotification(intent.getStringExtra("title"), intent.getStringExtra("body"));
    }
}
