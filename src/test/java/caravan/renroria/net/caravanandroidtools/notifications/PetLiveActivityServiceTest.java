/*
 * Robolectric tests for the pet live activity, an ongoing foreground notification that counts down
 * to an end time. It is started by CaravanTools.startPetLiveActivity or by a push handled in
 * NotificationServiceExtension. The start call only requests a service, so runStartedService
 * builds PetLiveActivityService from the recorded intent and runs its create and startCommand
 * steps. Time moves through passSeconds, which idles the main looper for that span. The tests
 * cover the countdown format and ticking, stopping at the end, stopping after repeated dismissal,
 * refusing a past end, stopping explicitly, and the push path.
 */
package caravan.renroria.net.caravanandroidtools.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import caravan.renroria.net.caravanandroidtools.CaravanTools;
import caravan.renroria.net.caravanandroidtools.Host;

import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;

import net.renroria.toonblast.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

// The service's package reads the clock that the tests move.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "caravan.renroria.net.caravanandroidtools.notifications")
public class PetLiveActivityServiceTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void start() {
        Host.start(null);
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * End times are seconds since the epoch as a double. They are built from the shadow clock, so
     * they match the time the service reads.
     */
    private static double secondsFromNow(int seconds) {
        return ShadowSystem.currentTimeMillis() / 1000.0 + seconds;
    }

    /** Android runs the service that the app asked to start in the foreground. */
    private PetLiveActivityService runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1. get returns the running service so
        // that its shadow can report the foreground notification and any self-stop.
        return Robolectric.buildService(PetLiveActivityService.class, intent).create().startCommand(0, 1).get();
    }

    private String text(RemoteViews views, int id) {
        // Inflates the RemoteViews into a spare FrameLayout, as the system would when showing
        // them, and reads the text of one view.
        return ((TextView) views.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    private static void passSeconds(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsAnOngoingCountdownThatTicksEachSecond() {
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds. It shows as 01:02:05 in both the
        // expanded and the collapsed layouts.
        CaravanTools.startPetLiveActivity(secondsFromNow(3725), "Battery full in");
        PetLiveActivityService service = runStartedService();

        assertEquals(PetLiveActivityNotification.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.notification_pet_live_activity, shown.bigContentView.getLayoutId());
        assertEquals("01:02:05", text(shown.bigContentView, R.id.countdown_text));
        assertEquals("Battery full in", text(shown.bigContentView, R.id.description_text));
        assertEquals(R.layout.notification_pet_live_activity_collapsed, shown.contentView.getLayoutId());
        assertEquals("01:02:05", text(shown.contentView, R.id.countdown_text_collapsed));
        assertEquals("Battery full in", text(shown.contentView, R.id.description_text_collapsed));

        // One second later the service has re-posted under the same id with 01:02:04.
        passSeconds(1);
        Notification ticked = shadowOf(notifications).getNotification(PetLiveActivityNotification.NOTIFICATION_ID);
        assertEquals("01:02:04", text(ticked.contentView, R.id.countdown_text_collapsed));
    }

    @Test
    public void stopsAtTheEndTime() {
        // With 2 seconds left the service still runs after the first second. At the second it
        // stops itself and its notification is gone.
        CaravanTools.startPetLiveActivity(secondsFromNow(2), "Battery full in");
        ShadowService service = shadowOf(runStartedService());
        passSeconds(1);
        assertFalse(service.isStoppedBySelf());
        passSeconds(1);
        assertTrue(service.isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(PetLiveActivityNotification.NOTIFICATION_ID));
    }

    @Test
    public void stopsWhenDismissedAfterItsGrace() {
        CaravanTools.startPetLiveActivity(secondsFromNow(600), "Battery full in");
        ShadowService service = shadowOf(runStartedService());
        passSeconds(1);
        // One cancel followed by 2 seconds leaves the service running. A second cancel followed by
        // 2 more seconds stops it, so this sequence pins the grace timing the service applies.
        notifications.cancel(PetLiveActivityNotification.NOTIFICATION_ID);
        passSeconds(2);
        assertFalse(service.isStoppedBySelf());
        notifications.cancel(PetLiveActivityNotification.NOTIFICATION_ID);
        passSeconds(2);
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void anEndAlreadyPastStartsNothing() {
        // An end equal to now counts as already past, so no service start is even requested.
        CaravanTools.startPetLiveActivity(secondsFromNow(0), "Battery full in");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopEndsTheServiceAndRemovesTheNotification() {
        CaravanTools.startPetLiveActivity(secondsFromNow(600), "Battery full in");
        runStartedService();
        // Stopping records a stop request for PetLiveActivityService and removes the notification
        // under its id.
        CaravanTools.stopPetLiveActivity();
        assertEquals(PetLiveActivityService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(PetLiveActivityNotification.NOTIFICATION_ID));
    }

    /**
     * Builds a OneSignal received event whose notification's additional data holds the given JSON
     * under "live_notification". It hands the event to NotificationServiceExtension and returns it
     * so the caller can verify preventDefault.
     */
    private INotificationReceivedEvent push(String liveNotification) throws Exception {
        IDisplayableMutableNotification notification = mock(IDisplayableMutableNotification.class);
        when(notification.getAdditionalData()).thenReturn(new JSONObject("{\"live_notification\":" + liveNotification + "}"));
        INotificationReceivedEvent event = mock(INotificationReceivedEvent.class);
        when(event.getNotification()).thenReturn(notification);
        when(event.getContext()).thenReturn(app);
        new NotificationServiceExtension().onNotificationReceived(event);
        return event;
    }

    @Test
    public void petBatteryPushStartsTheLiveActivityInsteadOfTheDefaultDisplay() throws Exception {
        // The cast drops the fraction, because endTimestamp is sent as whole seconds.
        long end = (long) secondsFromNow(600);
        INotificationReceivedEvent event = push("{\"key\":\"pet_battery\",\"event\":\"start\","
                + "\"event_attributes\":{\"endTimestamp\":" + end + ",\"descriptionText\":\"Charging\"}}");
        // A pet_battery start event prevents the default display and starts the service. The
        // intent carries the end in milliseconds, end * 1000, and the description text.
        verify(event).preventDefault();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(end * 1000, started.getLongExtra("endTimeMillis", 0));
        assertEquals("Charging", started.getStringExtra("descriptionText"));

        // Another key leaves the default display alone. A pet_battery end event prevents the
        // default display but starts no service.
        verify(push("{\"key\":\"other\",\"event\":\"start\"}"), never()).preventDefault();
        verify(push("{\"key\":\"pet_battery\",\"event\":\"end\"}")).preventDefault();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
