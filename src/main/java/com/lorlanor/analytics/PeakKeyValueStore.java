/*
 * Persists strings and longs in named SharedPreferences files that are private to the app, opened
 * through the current Unity activity. Every public method resolves the file by name through prefs
 * and logs the access or failure through PeakLog. Any Throwable is turned into an error log and a
 * fallback: null, false, 0, or no effect for writes. Writes use commit, which stores them
 * synchronously instead of in the background.
 */
package com.lorlanor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

/**
 * Small key/value persistence service backed by SharedPreferences.
 */
public final class PeakKeyValueStore {
    private PeakKeyValueStore() {}

    private static SharedPreferences prefs(String prefsName) {
        // A null currentActivity throws NullPointerException here, which the public callers catch
        // and turn into their fallback.
        return UnityPlayer.currentActivity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static String GetString(String prefsName, String key) {
        try {
            // Returns null both when the key is absent and after a failure; Contains tells an
            // absent key apart from a stored value.
            String v = prefs(prefsName).getString(key, null);
            PeakLog.debug("SharedPreferences read: " + key + "=" + (v != null ? v : "<not set>"));
            return v;
        } catch (Throwable e) {
            PeakLog.error("GetString failed: " + e.getMessage());
            return null;
        }
    }

    public static void SetString(String prefsName, String key, String value) {
        try {
            PeakLog.debug("SharedPreferences write: " + key + "=" + value);
            prefs(prefsName).edit().putString(key, value).commit();
        } catch (Throwable e) {
            PeakLog.error("SetString failed: " + e.getMessage());
        }
    }

    public static boolean Contains(String prefsName, String key) {
        try {
            return prefs(prefsName).contains(key);
        } catch (Throwable e) {
            PeakLog.error("Contains failed: " + e.getMessage());
            return false;
        }
    }

    public static long GetLong(String prefsName, String key) {
        try {
            // An absent key reads as 0, the same as a stored 0. A key that holds a non-long value
            // makes getLong throw, which also ends in 0.
            long v = prefs(prefsName).getLong(key, 0L);
            PeakLog.debug("SharedPreferences read: " + key + "=" + v);
            return v;
        } catch (Throwable e) {
            PeakLog.error("GetLong failed: " + e.getMessage());
            return 0L;
        }
    }

    public static void SetLong(String prefsName, String key, long value) {
        try {
            PeakLog.debug("SharedPreferences write: " + key + "=" + value);
            prefs(prefsName).edit().putLong(key, value).commit();
        } catch (Throwable e) {
            PeakLog.error("SetLong failed: " + e.getMessage());
        }
    }

    public static void Remove(String prefsName, String key) {
        try {
            PeakLog.debug("SharedPreferences remove: " + key);
            prefs(prefsName).edit().remove(key).commit();
        } catch (Throwable e) {
            PeakLog.error("Remove failed: " + e.getMessage());
        }
    }
}
