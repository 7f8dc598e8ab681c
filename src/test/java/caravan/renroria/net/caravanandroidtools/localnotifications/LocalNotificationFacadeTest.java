/*
 * Robolectric tests for LocalNotificationFacade. It takes a delay in seconds, a title, two boolean
 * flags, a Base64-encoded body and an id, and its work reaches LocalNotificationService as started
 * intents. Robolectric only records started services, so each test drains them with
 * runStartedServices. After that the alarm can be read from the AlarmManager shadow and fired
 * through Host.fireAlarms. The tests check the scheduled time, the shown notification and the
 * intent it opens, the refusal of bad Base64, and the cancelling of ids 0 through 30.
 */
package caravan.renroria.net.caravanandroidtools.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Base64;

import caravan.renroria.net.caravanandroidtools.CaravanActivity;
import caravan.renroria.net.caravanandroidtools.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationFacadeTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        Host.start(null);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * The text is encoded as UTF-8 so that non-ASCII characters survive the round trip.
     * Base64.DEFAULT ends the output with a line break, and the facade accepts that form.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /** Android hands each intent that the app started to LocalNotificationService's worker. */
    private void runStartedServices() {
        // One service instance handles every queued intent in order through a direct
        // onHandleIntent call. The loop stops when getNextStartedService returns null.
        LocalNotificationService service = Robolectric.setupService(LocalNotificationService.class);
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            service.onHandleIntent(intent);
        }
    }

    @Test
    public void messageShowsWhenTheAlarmFiresAndOpensCaravanActivity() {
        assertTrue(LocalNotificationFacade.createLocalNotification(app, 30, "Gift", true, true, base64("A gift is waiting ♥"), 7));
        runStartedServices();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The expected trigger is now plus 30 seconds, that is 30000 ms, with 2000 ms of slack for
        // time spent inside the test.
        assertEquals(System.currentTimeMillis() + 30_000, alarm.triggerAtTime, 2_000);

        Host.fireAlarms();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(7);
        // Host.describe gives the channel id, then title and text. The body arrives decoded from
        // Base64 with its heart character intact, and it is posted under the notification id
        // passed in, 7.
        assertEquals("net.renroria.toonblast.notification: Gift / A gift is waiting ♥", Host.describe(notification));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CaravanActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("PEAK_LOCAL", false));
    }

    @Test
    public void invalidBase64IsRefused() {
        // The space and "!" are outside the Base64 alphabet, so the call returns false.
        assertFalse(LocalNotificationFacade.createLocalNotification(app, 30, "Gift", false, false, "not base64!", 7));
    }

    @Test
    public void cancelCancelsIdsZeroToThirty() {
        // Ids 0 and 30 lie inside the cancelled range and 31 lies just outside it. Each alarm's
        // PendingIntent uses the notification id as its request code, so only the alarm with code
        // 31 should remain.
        LocalNotificationFacade.createLocalNotification(app, 30, "Gift", false, false, base64("a"), 0);
        LocalNotificationFacade.createLocalNotification(app, 30, "Gift", false, false, base64("b"), 30);
        LocalNotificationFacade.createLocalNotification(app, 30, "Gift", false, false, base64("c"), 31);
        runStartedServices();
        LocalNotificationFacade.cancelNotifications(app);
        // The cancel's effect is checked only after the queue is drained a second time.
        runStartedServices();

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(31, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
    }
}
