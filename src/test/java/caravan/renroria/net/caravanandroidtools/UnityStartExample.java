/*
 * Runs the launch sequence end to end and prints it. Android starts CaravanActivity with a deep
 * link, then the test makes Unity's calls in order: device facts, an age-data request, a consent
 * popup that is then hidden, and a notification. Last, it prints every line Unity received, in
 * arrival order, so the output can be compared with the sequence described above.
 */
package caravan.renroria.net.caravanandroidtools;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Android launches CaravanActivity with a deep link, then this does Unity's part
 * and calls the plug-in as Unity would. Each line that Unity receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {
    @Test
    public void start() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("toonblast://level/3"));
        // setup runs the full start of the activity, so the launch link is reported before the
        // calls below.
        CaravanActivity activity = Robolectric.buildActivity(CaravanActivity.class, link).setup().get();
        System.out.println("Started " + activity.getClass().getName());
        System.out.println("CountryCode: " + CaravanTools.CountryCode
                + ", culture: " + CaravanTools.getCurrentCultureString()
                + ", SDK: " + CaravanTools.getSdkVersion()
                + ", notifications: " + CaravanTools.checkNotificationsEnabled());
        CaravanTools.requestAgeData();
        CaravanTools.showConsentPopup("Welcome", "Read the Terms and the Privacy Policy.", "OK",
                "Terms", "Privacy Policy", "https://example.com/privacy", "https://example.com/terms");
        // Lets the queued age-data callback and popup work finish, so their messages are present
        // before printing.
        shadowOf(getMainLooper()).idle();
        // Hiding the popup leaves no dialog open once the example ends.
        CaravanTools.hideNativePopup();
        CaravanTools.scheduleNotification(60, "Lives are full", "Come back and play");
        System.out.println("Unity received:");
        Host.messages().forEach(line -> System.out.println("  " + line));
    }
}
