/*
 * Tests PeakNotifications, which connects a named Unity proxy object with Android notifications,
 * together with PeakNotificationsMessagingService. The tests cover scheduling local notifications
 * through AlarmManager, clearing shown and pending ones, fetching the Firebase messaging token or
 * its failure, and showing push data or forwarding new tokens. Robolectric's shadow alarm and
 * notification managers record what the code asks of the system. Host.fireAlarms fires the
 * scheduled alarms, Host.describe renders a notification as channel, title and body, and
 * Host.messages lists the calls that reached the proxy. Firebase's own state comes from the
 * application started for each test.
 */
package net.renroria.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import caravan.renroria.net.caravanandroidtools.Host;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeakNotificationsTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void start() {
        Host.start(null);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void scheduledNotificationShowsOnTheLocalChannel() {
        PeakNotifications.init("NotificationsProxy").scheduleNotification(60, "Lives are full", "Play now");
        // The delay is in seconds: 60 gives an alarm about 60,000 ms after now, and the 2,000 ms
        // tolerance covers the time that passes between scheduling and this check.
        assertEquals(System.currentTimeMillis() + 60_000, alarms.peekNextScheduledAlarm().triggerAtTime, 2_000);
        // Firing the alarm is what leads to the notification read below; scheduling alone only
        // sets the alarm.
        Host.fireAlarms();

        Notification notification = notifications.getAllNotifications().get(0);
        // A scheduled notification goes to the .local channel, while a push in the background test
        // goes to .default.
        assertEquals("net.renroria.notifications.local: Lives are full / Play now", Host.describe(notification));
    }

    @Test
    public void clearCancelsShownAndScheduled() {
        PeakNotifications notifier = PeakNotifications.init("NotificationsProxy");
        // The 1-second notification is fired at once and shown, and the 60-second one stays
        // pending, so clearNotifications has one of each to remove.
        notifier.scheduleNotificationWithContext(app, 1, "Shown", "now");
        Host.fireAlarms();
        notifier.scheduleNotificationWithContext(app, 60, "Later", "body");

        notifier.clearNotifications();

        // Both counts must reach zero: the shown notification is cancelled and the pending alarm
        // is removed.
        assertEquals(0, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void deviceTokenReachesTheProxyOrItsFailure() {
        PeakNotifications notifier = PeakNotifications.init("NotificationsProxy");
        notifier.getDeviceTokenAsync();
        shadowOf(getMainLooper()).idle();
        String received = Host.messages().get(0);
        // The pattern accepts any 36 characters of hex digits and dashes, so the check holds for
        // whatever token comes back, as long as the proxy method wraps it.
        assertTrue(received, received.matches("NotificationsProxy\\.NativeCallFcmTokenReceived\\([-0-9a-f]{36}\\)"));

        // With Firebase's apps cleared, the next request fails, and the failure's message reaches
        // NativeCallTokenFailed; messages() keeps both calls in order, so index 1 is that failure.
        FirebaseApp.clearInstancesForTest();
        notifier.getDeviceTokenAsync();
        shadowOf(getMainLooper()).idle();
        assertTrue(Host.messages().get(1).startsWith("NotificationsProxy.NativeCallTokenFailed(Default FirebaseApp is not initialized"));
    }

    @Test
    public void withoutProxyTheTokenIsOnlyLogged() {
        // With a null proxy name, nothing reaches Unity, and the token is only written to the
        // PeakNotifications log tag.
        PeakNotifications.init(null).updateToken("token-1");
        assertEquals(List.of(), Host.messages());
        assertEquals("token-1", ShadowLog.getLogsForTag("PeakNotifications").get(0).msg);
    }

    @Test
    public void applicationStartsFirebaseFromTheManifest() {
        // The application ID and API key must equal the values the test manifest supplies, which
        // shows that the application started Firebase from it before any test code ran.
        assertEquals("1:000000000000:android:0000000000000000", FirebaseApp.getInstance().getOptions().getApplicationId());
        assertEquals("local-api-key", FirebaseApp.getInstance().getOptions().getApiKey());
    }

    /**
     * Makes the shadow ActivityManager report this package as the only running process, with the
     * given importance; the test below relies on the service reading this to tell foreground from
     * background.
     */
    private static void appIs(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = importance;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    @Test
    public void pushDataShowsOnlyInTheBackground() {
        PeakNotificationsMessagingService service = Robolectric.setupService(PeakNotificationsMessagingService.class);
        // The message carries only data fields, so its title and body reach onMessageReceived as
        // data, and the service decides for itself whether to show them.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "New level").addData("body", "Level 300 is out").build();

        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        service.onMessageReceived(message);
        // With the app in the foreground, the push posts nothing.
        assertEquals(0, notifications.size());

        // IMPORTANCE_CACHED counts as background, so the same message is now shown on the .default
        // channel.
        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        service.onMessageReceived(message);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("net.renroria.notifications.default: New level / Level 300 is out", Host.describe(notification));
    }

    @Test
    public void newTokenReachesUnity() {
        // The name set by init is the proxy that the service's onNewToken reports to; with
        // init(null), the token would only be logged, as in the test above.
        PeakNotifications.init("NotificationsProxy");
        Robolectric.setupService(PeakNotificationsMessagingService.class).onNewToken("token-2");
        assertEquals(List.of("NotificationsProxy.NativeCallFcmTokenReceived(token-2)"), Host.messages());
    }
}
