/*
 * Robolectric tests for PeakDeviceInfo's static getters, which report build facts, locale, app
 * version, Android ID, power saving, VPN, memory use, thermal state and the advertising id. The
 * Context-based getters read UnityPlayer.currentActivity, which Host.start sets. When that
 * activity is null, each of them falls back to an empty string, false, zero or "unknown". Device
 * state is set through Robolectric shadows before each read. The default Locale is restored after
 * every test because one test changes it.
 */
package com.lorlanor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import caravan.renroria.net.caravanandroidtools.Host;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PeakDeviceInfoTest {
    private Activity activity;
    /**
     * Captured when the test instance is created, before any test changes the default.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @Before
    public void start() {
        Host.start(null);
        activity = UnityPlayer.currentActivity;
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void buildAndLocaleFacts() throws Exception {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setVersionIncremental("1234");
        assertEquals("Maker", PeakDeviceInfo.GetManufacturer());
        assertEquals("Phone 9", PeakDeviceInfo.GetDeviceModel());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), PeakDeviceInfo.GetOsVersion());
        Locale.setDefault(Locale.US);
        // A locale with a region gives a hyphenated tag, while a locale with only a language gives
        // the bare language.
        assertEquals("en-US", PeakDeviceInfo.GetLocale());
        Locale.setDefault(new Locale("en"));
        assertEquals("en", PeakDeviceInfo.GetLocale());

        JSONObject info = new JSONObject(PeakDeviceInfo.GetBuildInfo());
        // The object holds 14 keys: the 13 listed below plus os_build, which carries the
        // incremental build value set above, "1234".
        assertEquals(14, info.length());
        for (String key : List.of("fingerprint", "manufacturer", "model", "brand", "device", "product", "board",
                "bootloader", "hardware", "type", "display", "host", "id")) {
            assertTrue(key, info.has(key));
        }
        assertEquals("Maker", info.getString("manufacturer"));
        assertEquals("1234", info.getString("os_build"));
    }

    @Test
    public void appVersionAndAndroidId() {
        assertEquals("1.0", PeakDeviceInfo.GetAppVersion());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("0123456789abcdef", PeakDeviceInfo.GetAndroidId());
        // This particular ANDROID_ID value reads back as an empty string, while other values pass
        // through unchanged.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("", PeakDeviceInfo.GetAndroidId());
    }

    @Test
    public void deviceSignals() {
        assertFalse(PeakDeviceInfo.IsLowPowerMode());
        shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertTrue(PeakDeviceInfo.IsLowPowerMode());

        assertFalse(PeakDeviceInfo.IsVpnActive());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The VPN transport is attached to the capabilities of the active network, and that is
        // what turns the getter true.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        assertTrue(PeakDeviceInfo.IsVpnActive());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 MB total minus 1024 MB available gives 3072 MB used.
        memory.totalMem = 4096L * 1024 * 1024;
        memory.availMem = 1024L * 1024 * 1024;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(3072, PeakDeviceInfo.GetMemoryUsedMb());
    }

    @Test
    public void thermalStatesCollapseIntoFourLabels() {
        List<String> labels = new ArrayList<>();
        // The statuses NONE through SHUTDOWN are the values 0 to 6. NONE maps to "nominal", LIGHT
        // and MODERATE to "fair", SEVERE and CRITICAL to "serious", and EMERGENCY and SHUTDOWN to
        // "critical".
        for (int status = PowerManager.THERMAL_STATUS_NONE; status <= PowerManager.THERMAL_STATUS_SHUTDOWN; status++) {
            shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(status);
            labels.add(PeakDeviceInfo.GetThermalState());
        }
        assertEquals(List.of("nominal", "fair", "fair", "serious", "serious", "critical", "critical"), labels);
    }

    @Test
    public void withoutCurrentActivityEachGetterFallsBack() {
        // This clears the activity that Host.start published, and the next @Before sets it again.
        UnityPlayer.currentActivity = null;
        assertEquals("", PeakDeviceInfo.GetAppVersion());
        assertEquals("", PeakDeviceInfo.GetAndroidId());
        assertFalse(PeakDeviceInfo.IsLowPowerMode());
        assertFalse(PeakDeviceInfo.IsVpnActive());
        assertEquals("unknown", PeakDeviceInfo.GetThermalState());
        assertEquals(0, PeakDeviceInfo.GetMemoryUsedMb());
    }

    @Test
    public void advertisingIdIsEmptyAtOnceWithoutTheLibraryOrOnAmazon() {
        List<String> ids = new ArrayList<>();
        // In both cases the callback gets an empty string at once, with no wait. The first case is
        // when AdvertisingIdClient is absent from the classpath, and the second is when the
        // manufacturer is the one the log line names. Each case logs one debug line through
        // PeakAnalyticsSDK.
        PeakDeviceInfo.RequestAdvertisingId(ids::add);
        ShadowBuild.setManufacturer("Amazon");
        PeakDeviceInfo.RequestAdvertisingId(ids::add);

        assertEquals(List.of("", ""), ids);
        assertEquals(List.of("PeakAnalyticsSDK.OnLogDebug(AdvertisingIdClient not on classpath; GAID empty)",
                "PeakAnalyticsSDK.OnLogDebug(Amazon device detected; skipping GAID lookup)"), Host.messages());
    }
}
