package net.renroria.notifications;

import com.google.firebase.FirebaseApp;

/**
 * The application of every Robolectric run: Firebase keeps its apps in static state across the tests
 * of a run, so each new application forgets the app that an earlier test started, then starts as
 * PeakNotificationsApplication does.
 */
public class FreshFirebaseApplication extends PeakNotificationsApplication {
    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        super.onCreate();
    }
}
