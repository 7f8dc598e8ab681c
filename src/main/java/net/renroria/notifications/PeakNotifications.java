/*
 * Bridges a Unity game to Android notifications through one shared instance. Its proxy names the
 * Unity object that receives callbacks through UnitySendMessage. It schedules local notifications
 * as alarms that fire LocalNotificationReceiver, cancels shown and scheduled ones, and reports the
 * push token. Token results arrive later through updateToken or failToken, which log to logcat
 * while no proxy is set, so init should run before the token is requested.
 */
package net.renroria.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class PeakNotifications {

    private static PeakNotifications instance;

    private static final String Unity_OnTokenReceived = "NativeCallFcmTokenReceived";
    private static final String Unity_OnTokenFailed = "NativeCallTokenFailed";
    private static final String Unity_OnLog = "NativeCallLog";

    private String proxy;
    /**
     * This is the request code for the next alarm, cycling from 0 to 29. Being static, it starts
     * again at 0 when the class is loaded anew.
     */
    private static int currentAlarmCount = 0;
    private static final int MaxAlarmCount = 30;

    /**
     * Created lazily on first call; init also goes through here.
     */
    public static PeakNotifications getInstance() {
        if (PeakNotifications.instance == null) {
            PeakNotifications.instance = new PeakNotifications();
        }
        return PeakNotifications.instance;
    }

    public static PeakNotifications init(final String proxy) {
        PeakNotifications.getInstance().proxy = proxy;
        return PeakNotifications.instance;
    }

    public void clearNotifications() {
        // Takes the application context from Unity's current activity, so a Unity activity must be
        // running.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        clearNotificationsWithContext(context);
    }

    public void clearNotificationsWithContext(Context context) {
        try {
            cancelCurrentNotifications(context);
            cancelScheduledNotifications(context);

        } catch (Exception e) {
            Log.e("PeakNotifications", "Can not clear notification!", e);
        }
    }

    public void scheduleNotification(int delayInSecond, String title, String body) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        scheduleNotificationWithContext(context, delayInSecond , title, body);
    }

    public void scheduleNotificationWithContext(Context context, int delayInSecond, String title, String body) {
        try {
            // The trigger time is now plus delayInSecond; for example, 3600 gives one hour after
            // the call, in wall-clock time.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, delayInSecond);

            Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
            notificationIntent.putExtra("title", title);
            notificationIntent.putExtra("body", body);
            // Matching PendingIntents ignores extras, so only the request code tells alarms apart.
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same code, so
            // reusing a code supersedes that earlier notification.
            PendingIntent contentIntent = PendingIntent.getBroadcast(
                    context,
                    currentAlarmCount,
                    notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC follows wall-clock time and does not wake a sleeping device; the alarm is
            // delivered when the device next wakes.
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), contentIntent);

            // For example, after code 29 the counter becomes 30 % 30 = 0, so the thirty-first
            // schedule reuses code 0.
            ++currentAlarmCount;
            currentAlarmCount %= MaxAlarmCount;

        } catch (Exception e) {
            Log.e("PeakNotifications", "Can not set local notification!", e);
        }
    }

    public void getDeviceTokenAsync() {
        // Returns at once; the listener later passes either the token to updateToken or the
        // failure to failToken.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful() || task.getResult() == null) {
                    failToken(task.getException());
                    return;
                }

                String token = task.getResult().getToken();
                updateToken(token);
            }
        });
    }

    public void updateToken(String token) {
        // With no proxy set, the token goes only to logcat.
        if (proxy != null) {
            UnityPlayer.UnitySendMessage(proxy, Unity_OnTokenReceived, token);
        } else {
            Log.d("PeakNotifications", token);
        }
    }

    private void cancelCurrentNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Rebuilds a broadcast PendingIntent for each request code from 0 through 30 and cancels its
     * alarm. No extras are needed, because matching ignores them.
     */
    private void cancelScheduledNotifications(Context context) {
        Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
        PendingIntent contentIntent;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i <= MaxAlarmCount; ++i) {
            contentIntent = PendingIntent.getBroadcast(
                    context,
                    i,
                    notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
            alarmManager.cancel(contentIntent);
        }
    }

    private void failToken(Exception e) {
        // This message is used when the task ends without an exception, for example a successful
        // task whose result is null.
        String message = "Failed with no exception.";
        if (e != null) {
            message = e.getMessage();
        }

        if (proxy != null) {
            UnityPlayer.UnitySendMessage(proxy, Unity_OnTokenFailed, message);
        } else {
            Log.d("PeakNotifications", message);
        }
    }

    /**
     * Routes the message the same way as updateToken, but under the log callback name.
     */
    private void log(String message) {
        if (proxy != null) {
            UnityPlayer.UnitySendMessage(proxy, Unity_OnLog, message);
        } else {
            Log.d("PeakNotifications", message);
        }
    }
}
