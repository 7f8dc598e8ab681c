/*
 * Receives push messages and token refreshes. A data message's "title" and "body" entries are
 * shown on the online channel only while the app is not in the foreground. New tokens go to the
 * shared PeakNotifications instance, which sends them to Unity or logcat.
 */
package net.renroria.notifications;

import android.app.ActivityManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class PeakNotificationsMessagingService extends FirebaseMessagingService {

    public PeakNotificationsMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // While the app is in front, the message is dropped and no notification is posted.
        if (isAppOnForeground(this)) {
            return;
        }

        String channelId = "net.renroria.notifications.default";
        String channelName = "Online Notifications";

        NotificationDisplayer notificationDisplayer = new NotificationDisplayer(this, channelId, channelName);
        notificationDisplayer.displayNotification(message.getData().get("title"), message.getData().get("body"));
    }

    @Override
    public void onNewToken(String token) {
        PeakNotifications.getInstance().updateToken(token);
    }

    /**
     * Looks for a running process with the package's name and foreground importance. If the
     * activity manager or the process list is unavailable, it returns false, so the notification
     * is still shown.
     */
    public boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }
}
