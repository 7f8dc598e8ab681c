/*
 * Robolectric tests for local notifications scheduled through CaravanTools.scheduleNotification
 * and removed by CaravanTools.clearNotifications. Each scheduling call sets an alarm some seconds
 * ahead. Host.fireAlarms fires the alarms, so the notifications they post can be read from the
 * NotificationManager shadow. The tests cover timing and content, the rule that a title or a body
 * is enough, a pool of 30 request codes that wraps, and a clear that spares the pet live activity
 * notification.
 */
package caravan.renroria.net.caravanandroidtools.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import caravan.renroria.net.caravanandroidtools.CaravanActivity;
import caravan.renroria.net.caravanandroidtools.CaravanTools;
import caravan.renroria.net.caravanandroidtools.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void start() {
        Host.start(null);
        Context context = RuntimeEnvironment.getApplication();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
    }

    @Test
    public void scheduledNotificationShowsWhenTheAlarmFires() {
        CaravanTools.scheduleNotification(60, "Lives are full", "Come back and play");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC alarms use wall-clock time and do not wake the device. The trigger is therefore
        // compared with System.currentTimeMillis() plus 60000 ms, within 2000 ms.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(System.currentTimeMillis() + 60_000, alarm.triggerAtTime, 2_000);

        Host.fireAlarms();

        // The notification opens CaravanActivity, as the intent saved in its contentIntent shows.
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("net.renroria.notifications.local: Lives are full / Come back and play", Host.describe(notification));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CaravanActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void titleOrBodyAloneShowsAndNeitherShowsNothing() {
        // A title alone or a body alone still yields a notification, but neither yields nothing.
        // Three fired alarms therefore leave two notifications.
        CaravanTools.scheduleNotification(1, "Title only", null);
        CaravanTools.scheduleNotification(1, null, "Body only");
        CaravanTools.scheduleNotification(1, null, null);
        Host.fireAlarms();
        assertEquals(2, notifications.size());
    }

    @Test
    public void requestCodesRotateThroughThirty() {
        // Thirty-one calls with distinct delays leave only 30 alarms, with every request code
        // between 0 and 29. The 31st call reuses a code already in use, and an alarm set with an
        // equal PendingIntent replaces the earlier one.
        for (int i = 0; i < 31; i++) {
            CaravanTools.scheduleNotification(60 + i, "t", "b");
        }
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(30, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            int code = shadowOf(alarm.operation).getRequestCode();
            assertTrue(code >= 0 && code < 30);
        }
    }

    @Test
    public void clearCancelsShownAndScheduledButThePetLiveActivity() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A notification posted under PetLiveActivityNotification.NOTIFICATION_ID plays the part
        // of a running pet live activity. Its channel id "c" plays no part in the checks.
        Notification pet = new Notification.Builder(RuntimeEnvironment.getApplication(), "c").build();
        manager.notify(PetLiveActivityNotification.NOTIFICATION_ID, pet);
        CaravanTools.scheduleNotification(1, "Shown", "now");
        Host.fireAlarms();
        CaravanTools.scheduleNotification(60, "Later", "body");
        CaravanTools.scheduleNotification(120, "Later", "body");

        // The clear removes the shown "Shown" notification and both pending alarms, but keeps the
        // notification under the pet id.
        CaravanTools.clearNotifications();

        assertEquals(1, notifications.size());
        assertEquals(pet, notifications.getNotification(PetLiveActivityNotification.NOTIFICATION_ID));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
