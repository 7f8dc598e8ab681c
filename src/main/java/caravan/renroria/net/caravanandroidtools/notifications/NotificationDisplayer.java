/*
 * Posts one immediate notification that reopens the app's launch activity when tapped.
 * displayNotification builds a one-shot PendingIntent, picks small and large icons through
 * getIcon, creates the channel and its group on API 26 and later, then notifies. Icons come from
 * drawable names in application meta-data, falling back to the application icon. Any exception is
 * logged and the notification is dropped, so callers never see a failure.
 */
package caravan.renroria.net.caravanandroidtools.notifications;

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
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationDisplayer {
    /**
     * The channel id and name are fixed per instance and used both by the builder and by the
     * channel created on each display.
     */
    private String channelId;
    private String channelName;
    private Context context;
    private String packageName;

    public NotificationDisplayer(Context ctx, String channelId, String channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.context = ctx;
        this.packageName = ctx.getPackageName();
    }

    public void displayNotification(String title, String msg) {
        // Only both being null skips; a single null title or message still posts, with that field
        // empty.
        if (title == null && msg == null) {
            return;
        }

        try {
            // Uptime in milliseconds, cut to int, serves as both the notification id and the
            // PendingIntent request code, so separate calls normally get separate notifications
            // and intents; an uptime of 123456 ms gives id 123456.
            int notificationId = (int) SystemClock.uptimeMillis();
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            // Without a launch activity there is nothing to open on tap, so nothing is shown.
            if (launchIntent == null) {
                return;
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the intent fire only once; FLAG_IMMUTABLE stops the sender from
            // filling in the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, notificationId, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this.context, channelId)
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                            this.context.getResources(),
                                            getIcon(packageManager, "firebase_notification_large_icon")))
                            .setSmallIcon(getIcon(packageManager, "firebase_notification_icon"))
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setSound(null)
                            .setContentIntent(pendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            // Channels exist only from API 26. The channel is placed in a fixed group with sound
            // and vibration turned off, and this setup repeats on every display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(
                                channelId,
                                channelName,
                                NotificationManager.IMPORTANCE_DEFAULT);
                NotificationChannelGroup notificationChannelGroup =
                        new NotificationChannelGroup("net.renroria.notifications", "Game");
                notificationManager.createNotificationChannelGroup(notificationChannelGroup);
                notificationChannel.setGroup(notificationChannelGroup.getId());
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Comes after channel creation so the channel exists when the notification is posted.
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception exc) {
            Log.e("PeakNotifications", "Display notification failed: " + exc.getMessage());
        }
    }

    /**
     * Lookup order is the meta-data value under iconNameKey, then a drawable of that name. Missing
     * meta-data, a missing key or a name that resolves to 0 all fall back to the application icon.
     * PackageManager exceptions propagate to the catch in displayNotification.
     */
    private int getIcon(PackageManager packageManager, String iconNameKey) throws Exception {
        Bundle bundle = packageManager.getApplicationInfo(this.packageName, PackageManager.GET_META_DATA).metaData;
        if (iconNameKey == null || bundle == null) {
            return this.getDefaultIcon(packageManager);
        }
        String icon = bundle.getString(iconNameKey);
        if (icon == null) {
            return this.getDefaultIcon(packageManager);
        }
        int res = getDrawableId(icon);
        if (res == 0) {
            return this.getDefaultIcon(packageManager);
        }
        return res;
    }

    private int getDefaultIcon(PackageManager packageManager) throws Exception {
        return packageManager.getApplicationInfo(this.packageName, 0).icon;
    }

    private int getDrawableId(String drawableName) {
        return this.context.getResources().getIdentifier(drawableName, "drawable", this.packageName);
    }

}
