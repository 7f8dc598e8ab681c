/*
 * Builds and posts one silent notification that opens the app's launch activity when tapped.
 * displayNotification resolves the launch intent and wraps it in a one-shot PendingIntent. It
 * takes icons from manifest meta-data through getIcon, creates the channel on Android 8.0 and
 * later, and then posts. Each caller picks the channel through the constructor, and any exception
 * inside displayNotification is logged rather than thrown.
 */
package net.renroria.notifications;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;
import android.util.Log;

public class NotificationDisplayer {

    private String channelId;
    private String channelName;
    private Context context;
    private String packageName;

    public NotificationDisplayer(Context context, String channelId, String channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.context = context;
        packageName = context.getPackageName();
    }

    public void displayNotification(String title, String body) {
        // A message is dropped only when both title and body are null; either one alone may be
        // null.
        if (title == null && body == null) {
            return;
        }

        try {
            // Uptime in milliseconds, cast to int, is both the notification id and the
            // PendingIntent request code, so successive notifications get distinct ids and do not
            // overwrite each other.
            int notificationId = (int) SystemClock.uptimeMillis();
            Intent notificationIntent;
            PackageManager packageManager = context.getPackageManager();
            notificationIntent = packageManager.getLaunchIntentForPackage(packageName);
            // Without a launchable activity there is nothing to open on tap, so nothing is posted.
            if (notificationIntent == null) {
                return;
            }

            // If the launch activity is already in the task, the activities above it are finished.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    notificationId,
                    notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT
            );

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getIcon(packageManager, "firebase_notification_large_icon")))
                    .setSmallIcon(getIcon(packageManager, "firebase_notification_icon"))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(null)
                    .setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            // Channels exist only from API 26, and there a notification must name one, so the
            // channel is created before notify. Creating an existing id again does not reset the
            // sound or vibration choices the user has made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("net.renroria.notifications", "Game"));
                notificationChannel.setGroup("net.renroria.notifications");
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationManager.notify(notificationId, notificationBuilder.build());

        } catch (Exception e) {
            Log.e("PeakNotifications", "Display notification failed: " + e.getMessage());
        }
    }

    /**
     * Looks up iconNameKey in the manifest meta-data to get a drawable name and resolves it to a
     * resource id; for example, the value "ic_stat" becomes the id of drawable/ic_stat. Missing
     * meta-data, a missing key or a name with no drawable (id 0) all fall back to the application
     * icon.
     */
    private int getIcon(PackageManager packageManager, String iconNameKey) throws Exception {
        Bundle metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
        if (iconNameKey == null || metaData == null) {
            return getDefaultIcon(packageManager);
        }

        String iconName = metaData.getString(iconNameKey);
        if (iconName == null) {
            return getDefaultIcon(packageManager);
        }

        int icon = getDrawableId(iconName);
        if (icon == 0) {
            return getDefaultIcon(packageManager);
        }
        return icon;
    }

    private int getDefaultIcon(PackageManager packageManager) throws Exception {
        return packageManager.getApplicationInfo(packageName, 0).icon;
    }

    private int getDrawableId(String resourceIdName) {
        return context.getResources().getIdentifier(resourceIdName, "drawable", packageName);
    }
}
