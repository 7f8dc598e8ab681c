/*
 * Starts, stops and builds the ongoing countdown notification that PetLiveActivityService posts
 * under one fixed id. start converts an end time in seconds to milliseconds and launches the
 * service as a foreground service. The service calls buildNotification on each redraw; that call
 * creates the channel, resolves the small icon and attaches a tap intent. Layout and view ids are
 * looked up by name at run time, and both start and stop swallow every exception.
 */
package caravan.renroria.net.caravanandroidtools.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Helpers for the countdown notification shown by PetLiveActivityService under NOTIFICATION_ID.
 * NotificationService skips this id when clearing notifications.
 */
public class PetLiveActivityNotification {

    static final String CHANNEL_ID = "net.renroria.notifications.live_activity";
    static final String CHANNEL_NAME = "Live Activity";
    public static final int NOTIFICATION_ID = 99001;

    public static void start(Context context, double endTimestampSeconds, String description) {
        try {
            // Below API 31 no countdown is started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return;
            }

            // Fractional seconds keep their milliseconds, so 90.25 becomes 90250. An end time that
            // is not later than now starts nothing.
            long endTimeMillis = (long) (endTimestampSeconds * 1000);
            if (endTimeMillis <= System.currentTimeMillis()) {
                return;
            }

            Intent serviceIntent = new Intent(context, PetLiveActivityService.class);
            serviceIntent.putExtra("endTimeMillis", endTimeMillis);
            serviceIntent.putExtra("descriptionText", description);
            // The service must then call startForeground promptly, which onStartCommand does
            // before its countdown begins.
            context.startForegroundService(serviceIntent);
        } catch (Exception ignored) {
        }
    }

    public static void stop(Context context) {
        try {
            Intent serviceIntent = new Intent(context, PetLiveActivityService.class);
            // The explicit cancel that follows removes the countdown notification along with the
            // stopped service.
            context.stopService(serviceIntent);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID);
            }
        } catch (Exception ignored) {
        }
    }

    private static void ensureChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // The channel has no sound, vibration or badge. It is created before every build, and an
        // existing channel with this id is kept, so the call can repeat on each redraw.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    static Notification buildNotification(Context context, RemoteViews bigView, RemoteViews smallView) {
        ensureChannel(context);
        int iconResId = getSmallIcon(context);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = null;
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A fixed request code with FLAG_UPDATE_CURRENT means every redraw reuses and
            // refreshes one PendingIntent instead of creating a new one.
            pendingIntent = PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        // DecoratedCustomViewStyle wraps the two custom views in the system header. The
        // notification is ongoing, silent and fully visible on the lock screen.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconResId)
                .setCustomContentView(smallView)
                .setCustomBigContentView(bigView)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSound(null)
                .setCategory(Notification.CATEGORY_STATUS);

        // Without a launch activity the notification is still built, just with no tap action.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }

    /**
     * Same lookup order as NotificationDisplayer. Any exception falls back to a system icon.
     */
    static int getSmallIcon(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            Bundle meta = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;

            if (meta != null) {
                String iconName = meta.getString("firebase_notification_icon");
                if (iconName != null) {
                    // A drawable named in meta-data wins. An unset key, or a name that
                    // getIdentifier resolves to 0, falls through to the application icon.
                    int res = context.getResources().getIdentifier(iconName, "drawable", packageName);
                    if (res != 0) {
                        return res;
                    }
                }
            }
            return pm.getApplicationInfo(packageName, 0).icon;
        } catch (Exception e) {
            return android.R.drawable.ic_dialog_info;
        }
    }

    /**
     * Both lookups return 0 when no resource has the given name.
     */
    static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
