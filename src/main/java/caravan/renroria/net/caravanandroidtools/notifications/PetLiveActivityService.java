/*
 * A foreground service that counts down to a given end time and redraws its notification once a
 * second. onStartCommand reads the end time and description, posts the first notification through
 * startForeground and starts a main-looper loop. Each tick ends the service at zero, ends it once
 * the notification is no longer active, or rebuilds it through PetLiveActivityNotification. The
 * loop reads the fields set by onStartCommand, and onDestroy clears the handler queue so no tick
 * outlives the service.
 */
package caravan.renroria.net.caravanandroidtools.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import java.util.Locale;

public class PetLiveActivityService extends Service {

    private static final int NOTIFICATION_ID = PetLiveActivityNotification.NOTIFICATION_ID;

    /**
     * End of the countdown in epoch milliseconds; each tick reads it fresh.
     */
    private long endTimeMillis;
    /**
     * Time just after startForeground returned, used for the three-second dismissal grace period.
     */
    private long serviceStartTimeMillis;
    private String descriptionText;
    private Handler handler;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no end time, so the service stops. START_NOT_STICKY on every path
        // keeps the system from restarting a killed service with an empty intent.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        endTimeMillis = intent.getLongExtra("endTimeMillis", 0);
        descriptionText = intent.getStringExtra("descriptionText");

        // A missing extra reads as 0, and both it and an expired time stop the service before it
        // enters the foreground.
        if (endTimeMillis <= System.currentTimeMillis()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        long remaining = 0;
        long now = System.currentTimeMillis();
        if (endTimeMillis > now) {
            remaining = endTimeMillis - now;
        }

        Notification notification = createNotificationWithTime(remaining);
        // A service started with startForegroundService must enter the foreground promptly, so
        // this comes before the countdown loop.
        startForeground(NOTIFICATION_ID, notification);
        serviceStartTimeMillis = System.currentTimeMillis();

        startCountdown();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void startCountdown() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Remaining time is recomputed from the clock on each tick, so a late tick does
                // not make the display drift.
                long remaining = endTimeMillis - System.currentTimeMillis();
                if (remaining <= 0) {
                    if (notificationManager != null) {
                        notificationManager.cancel(NOTIFICATION_ID);
                    }
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return;
                }

                // Swipe to dismiss detection, skipped during the first 3 seconds after start
                long elapsedSinceStart = System.currentTimeMillis() - serviceStartTimeMillis;
                // During the first 3000 ms only the expiry check applies. After that, an absent
                // notification ends the service without a cancel, since nothing is left to cancel.
                if (elapsedSinceStart > 3000 && isNotificationDismissed()) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return;
                }

                updateNotification(remaining);
                // Reposting itself makes this Runnable the loop; it ends only through the returns
                // above or the queue clearing in onDestroy.
                handler.postDelayed(this, 1000);
            }
        });
    }

    private boolean isNotificationDismissed() {
        if (notificationManager == null) {
            // With no manager the notification cannot be checked, so it counts as dismissed and
            // the loop ends.
            return true;
        }
        StatusBarNotification[] active = notificationManager.getActiveNotifications();
        for (StatusBarNotification sbn : active) {
            if (sbn.getId() == NOTIFICATION_ID) {
                return false;
            }
        }
        // Not found among active notifications — user swiped it away
        return true;
    }

    private void updateNotification(long remainingMillis) {
        if (notificationManager != null) {
            Notification notification = createNotificationWithTime(remainingMillis);
            // Notifying under the foreground id replaces the existing notification's content in
            // place.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification createNotificationWithTime(long remainingMillis) {
        String timeStr = formatTime(remainingMillis);
        String pkg = getPackageName();

        // These layout and view names must exist in the app's resources; otherwise the lookups
        // return 0.
        RemoteViews bigView = new RemoteViews(pkg, PetLiveActivityNotification.getLayoutId(this, "notification_pet_live_activity"));
        bigView.setTextViewText(PetLiveActivityNotification.getViewId(this, "countdown_text"), timeStr);
        bigView.setTextViewText(PetLiveActivityNotification.getViewId(this, "description_text"), descriptionText);

        RemoteViews smallView = new RemoteViews(pkg, PetLiveActivityNotification.getLayoutId(this, "notification_pet_live_activity_collapsed"));
        smallView.setTextViewText(PetLiveActivityNotification.getViewId(this, "countdown_text_collapsed"), timeStr);
        smallView.setTextViewText(PetLiveActivityNotification.getViewId(this, "description_text_collapsed"),
                descriptionText != null ? descriptionText : "");

        return PetLiveActivityNotification.buildNotification(this, bigView, smallView);
    }

    /**
     * Partial seconds are dropped and hours do not wrap: 3725999 ms gives 3725 s and "01:02:05",
     * and 100 hours gives "100:00:00".
     */
    private String formatTime(long millis) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
