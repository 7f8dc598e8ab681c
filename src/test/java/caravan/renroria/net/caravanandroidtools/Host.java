package caravan.renroria.net.caravanandroidtools;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** What the tests need of the hosts: Android's start and alarms, and the lines that Unity received. */
public final class Host {
    private Host() {}

    /** The lines that the UnityPlayer stand-in received, as "GameObject.Method(message)". */
    public static List<String> messages() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Android starts CaravanActivity, with a link when one is given; its onCreate runs CaravanTools.Init. */
    public static ActivityController<CaravanActivity> start(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(CaravanActivity.class, intent).setup();
    }

    /** The system fires each scheduled alarm in turn, a second apart. */
    public static void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** A shown notification as "channel: title / text". */
    public static String describe(Notification notification) {
        return notification.getChannelId() + ": " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
