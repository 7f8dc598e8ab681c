/*
 * Static facade that keeps SDK-wide state in one lazily created instance and forwards work to
 * PeakApiServices, PeakUtils and a lifecycle manager. init must run first: it stores the
 * application context, key and environment, builds a shared HTTP client with 60-second timeouts,
 * creates the lifecycle manager and starts a session. Later calls read those fields. cpuParams is
 * a shared string map whose "data" entry holds a JSON object string, which appendCpuData and
 * sendDeviceInformation merge into. Activity callbacks are relayed to the lifecycle manager.
 */
package net.renroria.peakapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.utils.PeakUtils;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Main static class of the Peak API.
 */
public class Peak {
    public static final String VERSION_NAME = "1.10.0";
    private static final String TAG = "Peak-PeakMain";

    /**
     * Volatile so values written by init on one thread are seen by callers on other threads.
     */
    private volatile Context context;
    private volatile String apiKey;
    private volatile boolean debugEnabled;
    private volatile Environment environment;
    /**
     * Starts empty; only the "data" key is touched here, and it holds a serialized JSON object
     * rather than a map.
     */
    private volatile Map<String, String> cpuParams = new HashMap<>();
    /**
     * Cached result of PeakUtils.getSenderId, filled lazily by getSenderId and dropped by
     * clearData.
     */
    private volatile String senderId;
    private volatile PeakLifeCycleManager lifeCycleManager;
    private OkHttpClient httpClient;

    private Peak() {
    }

    public static void init(Context context, String apiKey, Environment environment) {
        // An empty key returns before any field is set, so context stays null and startSession
        // later logs that init was not called.
        if (PeakUtils.isEmpty(apiKey)) {
            PeakLog.e(TAG, "API Key is not valid. Peak API will not start!",
                    new IllegalArgumentException("API Key may not be null or empty!"));
            return;
        }

        // The application context is kept rather than the passed one, so no Activity is held by
        // this long-lived instance.
        getInstance().context = context.getApplicationContext();
        getInstance().apiKey = apiKey;
        getInstance().environment = environment;
        getInstance().httpClient = new OkHttpClient.Builder()
                .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                .writeTimeout(60000L, TimeUnit.MILLISECONDS)
                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                .build();

        // Services receive the context before startSession, which starts the tracker with it.
        PeakApiServices.setContext(getInstance().context);

        getInstance().lifeCycleManager = new PeakLifeCycleManager();

        startSession();
    }

    public static void setOffline() {
        // Flips the shared allowed-to-send flag in PeakUtils; setOnline sets it back to true.
        PeakUtils.setAllowedToSendEvents(false);
        PeakLog.d(TAG, "SDK working mode is set to Offline");
    }

    public static void setOnline() {
        PeakUtils.setAllowedToSendEvents(true);
        PeakLog.d(TAG, "SDK working mode is set to Online");
    }

    public static void clearData() {
        // Needs init to have set context; the sender id is cleared so the next getSenderId
        // recomputes it.
        DbOpenHelper.getInstance(getInstance().context).clearDatabase();
        PeakUtils.clearPrefs();
        getInstance().senderId = null;
    }

    /**
     * Keys from deviceInfo overwrite matching keys already in "data". For example, data {"a":"1"}
     * with deviceInfo {"a":"2","b":"3"} becomes {"a":"2","b":"3","dev_sent_by":"manual"}.
     */
    public static void sendDeviceInformation(JSONObject deviceInfo) {
        if (deviceInfo != null && deviceInfo.length() > 0) {
            try {
                Map<String, String> cpuParamsMap = Peak.getCpuParams();
                if (cpuParamsMap == null) {
                    cpuParamsMap = new HashMap<>();
                }

                // A missing "data" entry becomes "{}" so the JSONObject parse below succeeds on
                // the first call.
                if (cpuParamsMap.get("data") == null) {
                    cpuParamsMap.put("data", "{}");
                }

                Map<String, String> map = PeakUtils.json2map(new JSONObject(cpuParamsMap.get("data")));
                map.putAll(PeakUtils.json2map(deviceInfo));
                map.put("dev_sent_by", "manual");
                JSONObject json = new JSONObject(map);
                Peak.getCpuParams().put("data", json.toString());
            } catch (Exception e) {
                PeakLog.e(TAG, e.getMessage(), e);
            }
        }
        // Runs even when deviceInfo is null or empty, scheduling whatever cpuParams already holds,
        // passed through PeakUtils.mapClone.
        PeakApiServices.scheduleDeviceInformation(PeakUtils.mapClone(Peak.getCpuParams()));
    }

    /**
     * Sets one key inside the "data" JSON, replacing an existing value. For example, "{}" with key
     * "os" and value "x" becomes {"os":"x"}.
     */
    public static void appendCpuData(String key, String value) {
        try {
            Map<String, String> cpuParamsMap = Peak.getCpuParams();
            if (cpuParamsMap == null) {
                cpuParamsMap = new HashMap<>();
            }

            if (cpuParamsMap.get("data") == null) {
                cpuParamsMap.put("data", "{}");
            }

            JSONObject json = new JSONObject(cpuParamsMap.get("data"));
            json.put(key, value);
            Peak.getCpuParams().put("data", json.toString());
        } catch (Exception e) {
            PeakLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Package-private; called by init and possibly by lifecycle handling. It bails out with a log
     * when init has not stored a context.
     */
    static void startSession() {
        if (getInstance().context == null) {
            PeakLog.e(TAG, "Peak.init method has not been called. Peak API will not start!",
                    new IllegalStateException("Peak.init method must be called either in Application.onCreate or in onCreate of launcher activity!"));
            return;
        }

        PeakApiServices.startTracker(getInstance().context);
        // The APA message is scheduled only when PeakUtils reports a first run.
        if (PeakUtils.isFirstRun()) {
            PeakApiServices.scheduleApaMessage();
        }
    }

    static void stopSession() {
        PeakApiServices.stopTracker();
    }

    public static void enableDebug() {
        getInstance().debugEnabled = true;
    }

    public static void disableDebug() {
        getInstance().debugEnabled = false;
    }

    public static void customEvent(String event) {
        customEvent(event, null);
    }

    public static void customEvent(String event, Map<String, String> params) {
        PeakApiServices.scheduleCustomEvent(event, params);
    }

    public static void setApplicationUserId(long appUserId) {
        PeakUtils.saveAppUserId(appUserId);
    }

    public static void resetApplicationUserId() {
        PeakUtils.resetAppUserId();
    }

    public static String getSessionId() {
        return PeakApiServices.getSessionId();
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static String getApiKey() {
        return getInstance().apiKey;
    }

    public static String getSenderId() {
        // Derived from context and apiKey on first request, or after clearData, then reused.
        if (PeakUtils.isEmpty(getInstance().senderId)) {
            getInstance().senderId = PeakUtils.getSenderId(getInstance().context, getInstance().apiKey);
        }

        return getInstance().senderId;
    }

    public static boolean isDebugEnabled() {
        return getInstance().debugEnabled;
    }

    public static Environment getEnvironment() {
        return getInstance().environment;
    }

    public static boolean isFirstRun() {
        return PeakUtils.isFirstRun();
    }

    public static OkHttpClient getHttpClient() {
        return getInstance().httpClient;
    }

    public static Map<String, String> getCpuParams() {
        return getInstance().cpuParams;
    }

    public static void registerToGcm(String gcmSenderId) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Registration proceeds only when Play services report SUCCESS; any other code is logged
        // with its error string.
        int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(getInstance().context);

        if (errorCode == ConnectionResult.SUCCESS) {
            // The sender id is saved under "gcm.sender.id" before the registration service starts.
            PeakUtils.saveString("gcm.sender.id", gcmSenderId);
            getInstance().context.startService(PeakGcmRegistrationService.newIntent(getInstance().context, gcmSenderId));
        } else {
            PeakLog.e(TAG, googleApiAvailability.getErrorString(errorCode));
        }
    }

    /**
     * These relays require init, since lifeCycleManager is only created there.
     */
    public static void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        getInstance().lifeCycleManager.onActivityCreated(activity, savedInstanceState);
    }

    public static void onActivityStarted(Activity activity) {
        getInstance().lifeCycleManager.onActivityStarted(activity);
    }

    public static void onActivityResumed(Activity activity) {
        getInstance().lifeCycleManager.onActivityResumed(activity);
    }

    public static void onActivityPaused(Activity activity) {
        getInstance().lifeCycleManager.onActivityPaused(activity);
    }

    public static void onActivityStopped(Activity activity) {
        getInstance().lifeCycleManager.onActivityStopped(activity);
    }

    public static void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        getInstance().lifeCycleManager.onActivitySaveInstanceState(activity, outState);
    }

    public static void onActivityDestroyed(Activity activity) {
        getInstance().lifeCycleManager.onActivityDestroyed(activity);
    }

    public static boolean isOnForeground() {
        return getInstance().lifeCycleManager.isOnForeground();
    }

    private static class PeakInstanceHolder {
        /**
         * Holder idiom: the instance is built once, when the holder class is first loaded by
         * getInstance.
         */
        private static Peak instance = new Peak();
    }

    private static synchronized Peak getInstance() {
        return PeakInstanceHolder.instance;
    }

    /**
     * Passed to init and returned unchanged by getEnvironment.
     */
    public enum Environment {
        TEST,
        PRODUCTION
    }
}
