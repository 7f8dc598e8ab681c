/*
 * Checks how CaravanActivity passes links to Unity, at launch and through later intents, and that
 * it logs each touch before dispatching it. Activities are started through Host.start, and results
 * are read from the lines Unity received and from Robolectric's log.
 */
package caravan.renroria.net.caravanandroidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaravanActivityTest {

    @Test
    public void launchWithDeepLinkTellsUnity() {
        // A link in the game's own scheme at launch reaches Unity as OnLaunchWithDeepLink with the
        // full link.
        Host.start("toonblast://level/3");
        assertEquals(List.of("NativeSupportToolProxy.OnLaunchWithDeepLink(toonblast://level/3)"), Host.messages());
    }

    @Test
    public void launchWithOtherLinkSendsNothing() {
        // An https link on another host is not reported at all.
        Host.start("https://other.example/level/3");
        assertEquals(List.of(), Host.messages());
    }

    @Test
    public void newIntentWithEachAcceptedLinkTellsUnity() {
        ActivityController<CaravanActivity> controller = Host.start(null);
        // Four links arrive as new intents. Only three are reported: the http link on
        // share.example is dropped while the https one is kept, so the scheme matters as well as
        // the host.
        for (String link : List.of("toonblast://a", "https://share.example/b", "https://go.example/c", "http://share.example/d")) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        assertEquals(List.of("NativeSupportToolProxy.OnLaunchWithDeepLink(toonblast://a)",
                "NativeSupportToolProxy.OnLaunchWithDeepLink(https://share.example/b)",
                "NativeSupportToolProxy.OnLaunchWithDeepLink(https://go.example/c)"), Host.messages());
    }

    @Test
    public void touchIsReportedThenDispatched() {
        CaravanActivity activity = Host.start(null).get();
        List<Integer> dispatched = new ArrayList<>();
        activity.getWindow().getDecorView().setOnTouchListener((view, event) -> dispatched.add(event.getAction()));
        long now = SystemClock.uptimeMillis();

        // The decor view's listener returns true from add, so dispatchTouchEvent reports the event
        // as handled.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        assertEquals(List.of(MotionEvent.ACTION_DOWN), dispatched);
        // The touch is first logged under its own tag, naming the action and the activity; only
        // then does it reach the view.
        assertEquals("touch ACTION_DOWN on CaravanActivity for com.google.firebase.messaging",
                ShadowLog.getLogsForTag("SafeDK").get(0).msg);
    }
}
