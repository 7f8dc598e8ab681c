/*
 * Sets up the default Firebase app when the process starts, before any activity or service is
 * created, using manifest meta-data. InitFirebase reads the values under firebase_application_id
 * and firebase_api_key and passes them to FirebaseApp.initializeApp. Only a missing package is
 * caught and logged.
 */
package net.renroria.notifications;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class PeakNotificationsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        InitFirebase(this);
    }

    public static void InitFirebase(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;

            FirebaseOptions firebaseOptions=new FirebaseOptions.Builder()
                    .setApplicationId(metaData.getString("firebase_application_id"))
                    .setApiKey(metaData.getString("firebase_api_key"))
                    .build();

            FirebaseApp.initializeApp(context, firebaseOptions);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PeakNotifications", "Firebase init failed.");
        }
    }
}
