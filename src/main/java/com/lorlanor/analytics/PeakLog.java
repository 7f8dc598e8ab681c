/*
 * Sends each message both to logcat under the tag "PeakAnalytics" and to the Unity object
 * "PeakAnalyticsSDK" through UnitySendMessage. The target method name (OnLogDebug, OnLogWarning or
 * OnLogError) carries the level to the Unity side.
 */
package com.lorlanor.analytics;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class PeakLog {

    private static final String TAG = "PeakAnalytics";
    private static final String GAME_OBJECT = "PeakAnalyticsSDK";

    private PeakLog() {}

    public static void debug(String message) {
        Log.d(TAG, message);
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnLogDebug", message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnLogWarning", message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnLogError", message);
    }
}
