/*
 * Activity built on the messaging Unity player activity that wires in the native tools: it
 * initializes CaravanTools once created, forwards later intents for deep-link checks, and reports
 * every touch to a touch-detection utility before normal dispatch.
 */
package caravan.renroria.net.caravanandroidtools;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class CaravanActivity extends MessagingUnityPlayerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CaravanTools.Init(this.getFilesDir().getAbsolutePath(), this);

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A link that arrives while the activity is already running comes here, not through
        // onCreate.
        CaravanTools.checkDeepLink(intent);
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent){
        DetectTouchUtils.activityOnTouch(this, "com.google.firebase.messaging", motionEvent );
        return super.dispatchTouchEvent(motionEvent);
    }
}
