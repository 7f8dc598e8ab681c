// Stand-in for Unity's player activity (the engine is not served): it makes itself the current
// activity, as Unity does, and renders nothing.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
