// Stand-in for Firebase instance id: the token comes from Firebase's servers, absent here, so this
// makes one token per install and keeps it in the default FirebaseApp's preferences. Without a
// started FirebaseApp the task fails, as the real one does.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                    .getSharedPreferences("firebase_instance_id", 0);
            if (!prefs.contains("token")) {
                prefs.edit().putString("token", UUID.randomUUID().toString()).apply();
            }
            String token = prefs.getString("token", null);
            return Tasks.forResult(() -> token);
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
    }
}
