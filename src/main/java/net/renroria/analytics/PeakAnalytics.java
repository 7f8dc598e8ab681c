/*
 * Forwards analytics calls to the static Peak API and reports results and log text back to a Unity
 * game object named by proxyName. initialize must run first: it stores the Activity that
 * startPeakAPI, stop, the pause and resume hooks, getDeviceId and every log message rely on, and
 * it creates the device-info helper behind both advertising-id methods. Messages to Unity go
 * through runOnUiThread, so callbacks that arrive on other threads still reach Unity from the UI
 * thread.
 */
package net.renroria.analytics;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import net.renroria.peakapi.Peak;

import org.json.JSONException;
import org.json.JSONObject;

public class PeakAnalytics implements AnalyticsInterface {

    /**
     * Mode string checked by startPeakAPI; only an exact, case-sensitive match selects the test
     * environment.
     */
    public static String TEST_MODE = "test";

    private Activity activity;
    private DeviceInfoInterface deviceInfo;
    private String proxyName;

    public PeakAnalytics(String proxyName) {
        this.proxyName = proxyName;
    }

    @Override
    public void initialize(Activity activity) {
        this.activity = activity;
        this.deviceInfo = new PeakDeviceInfo(activity);
    }

    @Override
    public void startPeakAPI(String apiKey, String mode) {
        // TEST_MODE.equals(mode) also copes with a null mode: null, "Test" or "prod" all fall back
        // to PRODUCTION.
        Peak.Environment environment = TEST_MODE.equals(mode) ? Peak.Environment.TEST : Peak.Environment.PRODUCTION;
        Peak.init(activity, apiKey, environment);

        // Debug output is switched on only for the test environment and off for production.
        if (environment == Peak.Environment.PRODUCTION) {
            Peak.disableDebug();
        } else {
            Peak.enableDebug();
        }
        callLog("Analytics PeakAPI session started");

    }

    @Override
    public void stop() {
        Peak.onActivityDestroyed(activity);
    }

    @Override
    public void sendEvent(String eventGroupName, String location, String value, String key1, String key2, String key3, String data) {
        // Null arguments are left out of the map, so Peak receives only the fields the caller
        // supplied.
        Map<String, String> eventParameterMap = createParameterMap(key1, key2, key3, location, value, data);
        Peak.customEvent(eventGroupName, eventParameterMap);
    }

    @Override
    public void sendDeviceInfo(String data) {
        // Stays null when data is null or is not valid JSON, and that null is still passed to
        // Peak; a parse failure is only reported to Unity as a log message.
        JSONObject jsonObj = null;
        if (data != null) {
            try {
                jsonObj = new JSONObject(data);
            } catch (JSONException e) {
                callLog("Failed to parse data. " + e.getMessage());
            }
        }

        Peak.sendDeviceInformation(jsonObj);
    }

    @Override
    public void setUserId(long userId) {
        Peak.setApplicationUserId(userId);
    }

    @Override
    public void resetUserId() {
        Peak.resetApplicationUserId();
    }

    @Override
    public void setOnline() {
        Peak.setOnline();
    }

    @Override
    public void setOffline() {
        Peak.setOffline();
    }

    @Override
    public void clearData() {
        Peak.clearData();
    }

    @Override
    public String getAdvertisingId() {
        return deviceInfo.getAdvertisingId();
    }

    @Override
    public boolean isFacebookInstalled() {
        return false;
    }

    @Override
    public boolean isAutoRotateEnabled() {
        return false;
    }

    @Override
    public void getAdvertisingIdAsync(String obj) {

        // On success the id goes to the Unity method NativeCallAdvertisingIdReceived; on failure
        // only a log message is sent, so Unity gets no id call at all.
        deviceInfo.getAdvertisingIdAsync(obj, new DeviceInfoInterface.AdvertisingIdListener() {
            @Override
            public void onAdvertisingIdReceived(String id) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(proxyName, "NativeCallAdvertisingIdReceived", id);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                callLog("Failed to get google ad id." + e.getMessage());
            }
        });


    }

    @Override
    public String getDeviceId() {
        // Reads the platform ANDROID_ID setting through the stored Activity's content resolver.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getAnalyticsUserId() {
        return Peak.getSenderId();
    }

    /**
     * Maps arguments to short keys, for example key1 to st1 and location to l; HashMap order
     * carries no meaning.
     */
    private Map<String, String> createParameterMap(final String key1, final String key2, final String key3, final String location, final String value, final String data) {
        Map<String, String> parameters = new HashMap<>();

        if (key1 != null) parameters.put("st1", key1);
        if (key2 != null) parameters.put("st2", key2);
        if (key3 != null) parameters.put("st3", key3);
        if (location != null) parameters.put("l", location);
        if (value != null) parameters.put("v", value);
        if (data != null) parameters.put("data", data);

        return parameters;
    }

    /**
     * Posts the text to the Unity method NativeCallLog; it needs the Activity set by initialize.
     */
    private void callLog(final String log) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(proxyName, "NativeCallLog", log);
            }
        });
    }

    /**
     * Pause and resume forward the stored Activity to Peak's lifecycle tracking.
     */
    @Override
    public void onPause() {
        Peak.onActivityPaused(activity);
    }

    @Override
    public void onResume() {
        Peak.onActivityResumed(activity);
    }


}
