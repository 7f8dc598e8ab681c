package caravan.renroria.net.caravanandroidtools;

import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** What the tests need of the host: the start, and the lines that Unity received. */
public final class Unity {
    private Unity() {}

    /** The lines that the UnityPlayer stand-in received, as "GameObject.Method(message)". */
    public static List<String> messages() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Android starts CaravanActivity, with a link when one is given; its onCreate runs CaravanTools.Init. */
    public static ActivityController<CaravanActivity> start(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(CaravanActivity.class, intent).setup();
    }
}
