/*
 * Checks the CaravanTools calls that Unity makes on a running CaravanActivity: locale and device
 * facts, the signature and emulator reports, memory, review and ad setup, age data, social and
 * settings links, the delayed quit record and vibration. Each test shapes the device through
 * Robolectric shadows and reads the answer from the return value, the next started intent, the log
 * or Host.messages. The After step restores the default Locale and clears the scripted age-signal
 * answer, so that no test leaks into the next.
 */
package caravan.renroria.net.caravanandroidtools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CaravanToolsTest {
    /**
     * 1024 * 1024 is computed in int and fits; the constant is long, so products such as 500 * MB
     * are long.
     */
    private static final long MB = 1024 * 1024;
    private CaravanActivity activity;
    private final Locale defaultLocale = Locale.getDefault();

    @Before
    public void start() {
        activity = Host.start(null).get();
    }

    @After
    public void restore() {
        Locale.setDefault(defaultLocale);
        // With no scripted answer, age data fails with code -2, as the first request in
        // ageDataReachesUnityInEachForm shows.
        AgeSignalsManager.answerWith(null);
    }

    @Test
    @Config(qualifiers = "de-rAT")
    public void countryCodeComesFromTheConfiguredLocale() {
        assertEquals("AT", CaravanTools.CountryCode);
    }

    @Test
    public void cultureStringHasLanguageAndCountryWhenSet() {
        Locale.setDefault(Locale.US);
        // The text is language and country joined by a hyphen. With no country only the language
        // is returned, and Locale.ROOT gives an empty string.
        assertEquals("en-US", CaravanTools.getCurrentCultureString());
        Locale.setDefault(new Locale("en"));
        assertEquals("en", CaravanTools.getCurrentCultureString());
        Locale.setDefault(Locale.ROOT);
        assertEquals("", CaravanTools.getCurrentCultureString());
    }

    @Test
    public void deviceFacts() {
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), CaravanTools.getSdkVersion());
        assertEquals(activity.getApplicationInfo().sourceDir, CaravanTools.getStreamingAssetPath());
    }

    @Test
    public void signatureTextIsTheSignedBytesOfTheFirstCertificatesSha1() {
        // With no signatures on the package the text is empty.
        assertEquals("", CaravanTools.getSignatureText());

        // Two certificates are set, but the expected text comes from the first one only.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3}), new Signature(new byte[]{4})};

        // Twenty signed byte values, each followed by a colon, as a SHA-1 digest has twenty bytes;
        // Java bytes are signed, hence the negatives.
        assertEquals("112:55:-128:113:-104:-62:42:125:43:8:7:55:29:118:55:121:-88:79:-33:-49:", CaravanTools.getSignatureText());
    }

    @Test
    public void deviceBuildInfoReportsOnlyEmulatorMatches() {
        ShadowBuild.setFingerprint("brand/phone/device:15/ID/1:user/release-keys");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setBrand("brand");
        ShadowBuild.setDevice("device");
        ShadowBuild.setProduct("phone");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setBoard("board");
        // Values typical of a real phone give an empty report.
        assertEquals("", CaravanTools.getDeviceBuildInfo());

        // An emulator-like fingerprint and "ranchu" hardware make the report non-empty.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/ID/1:user/release-keys");
        ShadowBuild.setHardware("ranchu");
        String info = CaravanTools.getDeviceBuildInfo();

        // Fields appear as NAME:value, joined by "///", from FINGERPRINT through to SDK_INT and
        // USER.
        assertTrue(info, info.startsWith("3:FINGERPRINT:generic/sdk_gphone64/emu64:15/ID/1:user/release-keys///MANUFACTURER:Maker///"));
        assertTrue(info, info.contains("///HARDWARE:ranchu///"));
        assertTrue(info, info.endsWith("///SDK_INT:" + Build.VERSION.SDK_INT + "///USER:" + Build.USER));
    }

    @Test
    public void availableMemoryIsWhatLiesAboveTheThreshold() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 500 * MB;
        memoryInfo.threshold = 200 * MB;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
        // 500 MB available minus the 200 MB threshold gives 300 MB; the legacy call returns the
        // raw 500 MB.
        assertEquals(300 * MB, CaravanTools.getAvailableMemory());
        assertEquals(500 * MB, CaravanTools.getAvailableMemoryLegacy());

        memoryInfo.availMem = 150 * MB;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
        // 150 MB is below the threshold, so the result is clamped to 0 instead of going negative.
        assertEquals(0, CaravanTools.getAvailableMemory());
    }

    @Test
    public void reviewPopupRequestsThenLaunchesTheFlow() {
        CaravanTools.showReviewPopup();
        // The review request completes on the main looper; only after that is the flow launched
        // and logged.
        shadowOf(getMainLooper()).idle();
        assertEquals("review flow launched on CaravanActivity", ShadowLog.getLogsForTag("ReviewManager").get(0).msg);
    }

    @Test
    public void audienceNetworkIsInitializedOnce() {
        CaravanTools.initializeFBAudienceNetwork();
        CaravanTools.initializeFBAudienceNetwork();
        // The second call does nothing, so only one initialization line is logged.
        assertEquals(1, ShadowLog.getLogsForTag("AudienceNetworkAds").size());
    }

    @Test
    public void ageDataReachesUnityInEachForm() {
        CaravanTools.requestAgeData();
        // Each requestAgeData call uses the answer scripted before it, and the messages below
        // arrive in call order.
        AgeSignalsManager.answerWith(Tasks.forResult(new AgeSignalsResult(2, 13, null)));
        CaravanTools.requestAgeData();
        AgeSignalsManager.answerWith(Tasks.forResult(new AgeSignalsResult(4, 13, 15)));
        CaravanTools.requestAgeData();
        AgeSignalsManager.answerWith(Tasks.forResult(new AgeSignalsResult(null, null, null)));
        CaravanTools.requestAgeData();
        AgeSignalsManager.answerWith(Tasks.forException(new IllegalStateException("no binder")));
        CaravanTools.requestAgeData();
        shadowOf(getMainLooper()).idle();

        // (2, 13, null) gives SUCCESS:2:13:-1, with the missing value sent as -1; (4, 13, 15)
        // gives only SUCCESS:4; all nulls give NULL_STATUS; an exception gives UNKNOWN_EXCEPTION
        // with its message.
        assertEquals(List.of(
                "NativeSupportToolProxy.OnAgeDataReceived(FAILED_WITH_CODE:-2:The Play Store is not installed.)",
                "NativeSupportToolProxy.OnAgeDataReceived(SUCCESS:2:13:-1)",
                "NativeSupportToolProxy.OnAgeDataReceived(SUCCESS:4)",
                "NativeSupportToolProxy.OnAgeDataReceived(NULL_STATUS)",
                "NativeSupportToolProxy.OnAgeDataReceived(UNKNOWN_EXCEPTION:no binder)"), Host.messages());
    }

    @Test
    public void instagramOpensTheAppWhenInstalledElseTheWebPage() {
        CaravanTools.openInstagramAppOrWebPage();
        // Without the Instagram app installed, the profile web page opens.
        assertEquals("https://instagram.com/examplegame/", nextStartedActivity().getDataString());

        ComponentName main = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // A launcher activity registered for the Instagram package makes the app count as
        // installed.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
        CaravanTools.openInstagramAppOrWebPage();

        Intent intent = nextStartedActivity();
        assertEquals(main, intent.getComponent());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The app is opened directly through its component, using the "_u/" profile link.
        assertEquals("https://instagram.com/_u/examplegame", intent.getDataString());
    }

    @Test
    public void facebookOpensTheAppUriForItsVersionElseTheWebPage() {
        CaravanTools.openFacebookAppOrWebPage();
        // Without the Facebook app installed, the page's web address opens.
        assertEquals("https://www.facebook.com/examplegame/", nextStartedActivity().getDataString());

        // Version codes 3002849 and 3002850 sit on either side of the switch: the lower opens the
        // facewebmodal link, the higher opens the page by its numeric id.
        installFacebook(3002849);
        CaravanTools.openFacebookAppOrWebPage();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/examplegame", nextStartedActivity().getDataString());

        installFacebook(3002850);
        CaravanTools.openFacebookAppOrWebPage();
        assertEquals("fb://page/123456789012345", nextStartedActivity().getDataString());
    }

    @Test
    public void notificationSettingsAndPermission() {
        CaravanTools.openNotificationSettings();
        Intent intent = nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The call returns 2 while notifications are enabled and 1 once they are disabled.
        assertEquals(2, CaravanTools.checkNotificationsEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(1, CaravanTools.checkNotificationsEnabled());
    }

    @Test
    public void unintentionalQuitIsWrittenAfterFiveSecondsUnlessCancelled() {
        // The quit record is written to this preferences file.
        SharedPreferences prefs = activity.getSharedPreferences("net.renroria.toonblast.v2.playerprefs", Context.MODE_PRIVATE);
        CaravanTools.scheduleUnintentionalQuit("quit", "level-3");
        // At 4999 ms nothing is stored; one more millisecond reaches 5000 ms and the value is
        // written.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertFalse(prefs.contains("quit"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("level-3", prefs.getString("quit", null));

        CaravanTools.scheduleUnintentionalQuit("cancelled", "level-4");
        // Cancelling drops the pending "cancelled" write. The later calls with a null key and with
        // a null value write nothing, so after ten seconds only "quit" remains.
        CaravanTools.cancelUnintentionalQuit();
        CaravanTools.scheduleUnintentionalQuit(null, "level-5");
        CaravanTools.scheduleUnintentionalQuit("no value", null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, prefs.getAll().size());
    }

    @Test
    public void vibratesOnlyWithAmplitudeControl() {
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        VibrationHelper.vibrate(100, 128);
        // Without amplitude control, vibrate has no effect and canPlayVibration is false.
        assertFalse(VibrationHelper.canPlayVibration());
        assertFalse(shadowOf(vibrator).isVibrating());

        shadowOf(vibrator).setHasAmplitudeControl(true);
        VibrationHelper.vibrate(100, VibrationEffect.DEFAULT_AMPLITUDE);
        assertTrue(VibrationHelper.canPlayVibration());
        // Once amplitude control is present, the default amplitude is accepted and the vibration
        // runs for the 100 ms asked.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    private Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void installFacebook(int versionCode) {
        // Only the package name and version code are set, which is enough for the Facebook checks
        // above.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
    }
}
