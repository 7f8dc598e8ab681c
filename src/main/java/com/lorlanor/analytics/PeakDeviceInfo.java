/*
 * Reads device, build and app details for a Unity game through static methods. Each getter wraps
 * its read in a try block that catches any Throwable, logs a warning through PeakLog and returns a
 * fixed fallback ("unknown", "", "{}", "0", false or 0) instead of throwing. Reads that need a
 * Context take it from UnityPlayer.currentActivity and return their fallback when it is null. The
 * advertising ID is the one asynchronous path: RequestAdvertisingId checks the manufacturer and
 * the classpath on the caller's thread, then starts a thread that runs fetchAdvertisingId and
 * hands its result to the callback.
 */
package com.lorlanor.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

/** Static device / build snapshots. */
public final class PeakDeviceInfo {
    /**
     * Not instantiable; every member is static.
     */
    private PeakDeviceInfo() {}

    public static String GetManufacturer() {
        try {
            return Build.MANUFACTURER;
        } catch (Throwable e) {
            PeakLog.warning("GetManufacturer failed: " + e.getMessage());
            return "unknown";
        }
    }

    public static String GetLocale() {
        try {
            Locale loc = Locale.getDefault();
            String lang = loc.getLanguage();
            String country = loc.getCountry();
            // For language "en" and country "US" this gives "en-US"; with an empty country it
            // gives just "en".
            return country.isEmpty() ? lang : lang + "-" + country;
        } catch (Throwable e) {
            PeakLog.warning("GetLocale failed: " + e.getMessage());
            return "";
        }
    }

    public static String GetDeviceModel() {
        try {
            return Build.MODEL;
        } catch (Throwable e) {
            PeakLog.warning("GetDeviceModel failed: " + e.getMessage());
            return "unknown";
        }
    }

    public static String GetBuildInfo() {
        try {
            JSONObject j = new JSONObject();
            // String.valueOf turns a null Build field into the text "null" instead of passing null
            // to put, so every key is always present in the JSON.
            j.put("fingerprint", String.valueOf(Build.FINGERPRINT));
            j.put("manufacturer", String.valueOf(Build.MANUFACTURER));
            j.put("model", String.valueOf(Build.MODEL));
            j.put("brand", String.valueOf(Build.BRAND));
            j.put("device", String.valueOf(Build.DEVICE));
            j.put("product", String.valueOf(Build.PRODUCT));
            j.put("board", String.valueOf(Build.BOARD));
            j.put("bootloader", String.valueOf(Build.BOOTLOADER));
            j.put("hardware", String.valueOf(Build.HARDWARE));
            j.put("type", String.valueOf(Build.TYPE));
            j.put("display", String.valueOf(Build.DISPLAY));
            j.put("host", String.valueOf(Build.HOST));
            j.put("id", String.valueOf(Build.ID));
            j.put("os_build", String.valueOf(Build.VERSION.INCREMENTAL));
            return j.toString();
        } catch (Throwable e) {
            PeakLog.warning("GetBuildInfo failed: " + e.getMessage());
            // The fallback is an empty JSON object, so callers that parse the result still get
            // valid JSON.
            return "{}";
        }
    }

    public static String GetOsVersion() {
        try {
            // The API level is returned as a decimal string, e.g. 33 becomes "33".
            return String.valueOf(Build.VERSION.SDK_INT);
        } catch (Throwable e) {
            PeakLog.warning("GetOsVersion failed: " + e.getMessage());
            return "0";
        }
    }

    public static String GetAppVersion() {
        try {
            Context ctx = UnityPlayer.currentActivity;
            if (ctx == null) return "";
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // versionName may be null when the package declares none, and it is returned unchanged
            // in that case.
            return pi.versionName;
        } catch (Throwable e) {
            PeakLog.warning("GetAppVersion failed: " + e.getMessage());
            return "";
        }
    }

    public static String GetAndroidId() {
        try {
            Context ctx = UnityPlayer.currentActivity;
            if (ctx == null) return "";
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing ID and this one fixed value are both reported as the empty string.
            return (id == null || id.equals("9774d56d682e549c")) ? "" : id;
        } catch (Throwable e) {
            PeakLog.warning("GetAndroidId failed: " + e.getMessage());
            return "";
        }
    }

    // --- Device-signal reads ---

    public static boolean IsLowPowerMode() {
        try {
            Context ctx = UnityPlayer.currentActivity;
            if (ctx == null) return false;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager counts as power saving being off.
            return pm != null && pm.isPowerSaveMode();
        } catch (Throwable e) {
            PeakLog.warning("IsLowPowerMode failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean IsVpnActive() {
        try {
            Context ctx = UnityPlayer.currentActivity;
            if (ctx == null) return false;
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            // A null capabilities object counts as no VPN.
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable e) {
            PeakLog.warning("IsVpnActive failed: " + e.getMessage());
            return false;
        }
    }

    public static String GetThermalState() {
        // getCurrentThermalStatus needs API level Q (29) or later, so older devices get "unknown"
        // without touching PowerManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unknown";
        try {
            Context ctx = UnityPlayer.currentActivity;
            if (ctx == null) return "unknown";
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return "unknown";
            // Seven platform levels fold into four labels, e.g. MODERATE gives "fair" and CRITICAL
            // gives "serious"; any other value gives "unknown".
            switch (pm.getCurrentThermalStatus()) {
                case PowerManager.THERMAL_STATUS_NONE:
                    return "nominal";
                case PowerManager.THERMAL_STATUS_LIGHT:
                case PowerManager.THERMAL_STATUS_MODERATE:
                    return "fair";
                case PowerManager.THERMAL_STATUS_SEVERE:
                case PowerManager.THERMAL_STATUS_CRITICAL:
                    return "serious";
                case PowerManager.THERMAL_STATUS_EMERGENCY:
                case PowerManager.THERMAL_STATUS_SHUTDOWN:
                    return "critical";
                default:
                    return "unknown";
            }
        } catch (Throwable e) {
            PeakLog.warning("GetThermalState failed: " + e.getMessage());
            return "unknown";
        }
    }

    public static int GetMemoryUsedMb() {
        try {
            Context ctx = UnityPlayer.currentActivity;
            if (ctx == null) return 0;
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return 0;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // This is system-wide memory in use, not this app's share. With totalMem 4294967296
            // and availMem 1073741824 the difference 3221225472 divided by 1048576 gives 3072 MB;
            // the division happens on long before the int cast.
            return (int) ((mi.totalMem - mi.availMem) / (1024L * 1024L));
        } catch (Throwable e) {
            PeakLog.warning("GetMemoryUsedMb failed: " + e.getMessage());
            return 0;
        }
    }

    // --- Advertising ID (async, callback-driven) ---

    /**
     * Fetches the Google Advertising ID off the main thread and delivers it to
     * {@code callback}. The AdvertisingIdClient class is bound reflectively, so an absent
     * library or unavailable ID yields the empty string. Amazon devices short-circuit to empty.
     */
    public static void RequestAdvertisingId(PeakAdvertisingIdCallback callback) {
        // With no callback there is nobody to deliver to, so no lookup is made.
        if (callback == null) return;
        // On Amazon devices the callback runs at once on the calling thread with an empty ID.
        if (isAmazon()) {
            PeakLog.debug("Amazon device detected; skipping GAID lookup");
            callback.onResult("");
            return;
        }

        Class<?> clientClass;
        try {
            // Looking the class up by name lets the app run without the Play services ads
            // identifier library; if it is absent, the callback gets "" synchronously.
            clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            PeakLog.debug("AdvertisingIdClient not on classpath; GAID empty");
            callback.onResult("");
            return;
        }

        // Here the callback runs on the new "peak-gaid-fetch" thread, not on the caller's thread
        // as in the two early exits, so callers must not assume which thread delivers the result.
        new Thread(() -> callback.onResult(fetchAdvertisingId(clientClass)), "peak-gaid-fetch").start();
    }

    /**
     * Calls getAdvertisingIdInfo(Context) and then getId on the returned object, both by
     * reflection. getAdvertisingIdInfo is a blocking call, which is why it runs on the worker
     * thread. A null activity, a null info object, a null id or any thrown error each yield "".
     */
    private static String fetchAdvertisingId(Class<?> clientClass) {
        Context ctx = UnityPlayer.currentActivity;
        if (ctx == null) return "";
        try {
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            // The receiver is null because getAdvertisingIdInfo is a static method.
            Object info = getInfo.invoke(null, ctx);
            if (info == null) return "";
            Method getId = info.getClass().getMethod("getId");
            Object id = getId.invoke(info);
            String gaid = (id == null) ? "" : id.toString();
            PeakLog.debug("Advertising ID (GAID): " + (gaid.isEmpty() ? "<empty>" : gaid));
            return gaid;
        } catch (Throwable e) {
            PeakLog.warning("GAID fetch failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * The match ignores case, and a null MANUFACTURER counts as not Amazon.
     */
    private static boolean isAmazon() {
        return Build.MANUFACTURER != null
            && Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }
}
