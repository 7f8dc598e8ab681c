// Stand-in for the SafeDK ad SDK's touch reporting (not served by any registry): logs each touch
// reported to it.
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {
        Log.d("SafeDK", "touch " + MotionEvent.actionToString(event.getAction()) + " on "
                + activity.getClass().getSimpleName() + " for " + sdkPackage);
    }
}
