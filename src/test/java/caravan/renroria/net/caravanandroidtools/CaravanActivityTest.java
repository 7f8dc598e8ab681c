package caravan.renroria.net.caravanandroidtools;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CaravanActivityTest {

    static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static void launch(String link) {
        Robolectric.buildActivity(CaravanActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    @Test
    public void launchWithDeepLinkTellsUnity() {
        launch("toonblast://level/3");
        assertEquals(List.of("NativeSupportToolProxy.OnLaunchWithDeepLink(toonblast://level/3)"), unityMessages());
    }

    @Test
    public void launchWithOtherLinkSendsNothing() {
        launch("https://other.example/level/3");
        assertEquals(List.of(), unityMessages());
    }
}
