// Stand-in for the Unity engine, the host that loads these plug-ins (not served by any registry):
// it holds the current activity and prints each message that the plug-ins send back to Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
