// Stand-in for Firebase's Unity player activity, which ships with Firebase's Unity package and is
// not served by any registry.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
