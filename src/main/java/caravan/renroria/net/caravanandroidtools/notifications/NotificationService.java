/*
 * Schedules and clears locally timed notifications. Each alarm fires a broadcast to
 * NotificationReceiver under a request code that cycles from 0 to 29, so at most thirty alarms
 * stay distinct before codes are reused. clearNotificationsWithContext removes visible
 * notifications, except the live countdown, then cancels the alarms under every code.
 */
package caravan.renroria.net.caravanandroidtools.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Calendar;

public class NotificationService {
    private final static int MaxAlarmCount = 30;
    /**
     * Next request code, kept in 0..29 by the modulo after each schedule.
     */
    private static int currentAlarmCount = 0;

    public static void clearNotificationsWithContext(Context ctx) {
        try {
            cancelCurrentNotifications(ctx);
            cancelScheduledNotifications(ctx);
        } catch (Exception exc) {
            Log.e("PeakNotifications", "Can not clear notification!", exc);
        }
    }

    public static void scheduleNotificationWithContext(Context ctx, int delaySeconds, String title, String body) {
        try {
            Calendar time = Calendar.getInstance();
            // The trigger time is wall-clock now plus delaySeconds.
            time.add(Calendar.SECOND, delaySeconds);

            Intent intent = new Intent(ctx, NotificationReceiver.class);
            intent.putExtra("title", title);
            intent.putExtra("body", body);

            // FLAG_CANCEL_CURRENT cancels any intent made earlier under the same code, so once the
            // count wraps from 29 back to 0 a new schedule replaces the one made with code 0.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, currentAlarmCount, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device; the alarm is delivered once the device is awake.
            alarmManager.set(AlarmManager.RTC, time.getTimeInMillis(), pendingIntent);

            currentAlarmCount += 1;
            currentAlarmCount %= MaxAlarmCount;
        } catch (Exception e) {
            Log.e("PeakNotifications", "Can not set local notification!", e);
        }
    }

    private static void cancelCurrentNotifications(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id check leaves the ongoing live countdown notification in place.
        for (StatusBarNotification n: notificationManager.getActiveNotifications()) {
            if (n.getId() != PetLiveActivityNotification.NOTIFICATION_ID) {
                notificationManager.cancel(n.getId());
            }
        }
    }

    private static void cancelScheduledNotifications(Context ctx) {

        Intent intent = new Intent(ctx, NotificationReceiver.class);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // Intent matching ignores extras, so this bare intent to NotificationReceiver matches the
        // scheduled one under each request code, and the loop covers every code scheduling can
        // produce.
        for (int i = 0; i <= MaxAlarmCount; i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, i, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
