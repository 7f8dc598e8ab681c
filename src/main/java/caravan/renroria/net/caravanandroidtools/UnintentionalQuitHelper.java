/*
 * Writes one string pair into the app's private preferences file five seconds after a request,
 * unless the request is cancelled first. The delay runs on a main-looper Handler, and the pending
 * Runnable is kept in a field so cancelUnintentionalQuit can remove it.
 */
package caravan.renroria.net.caravanandroidtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class UnintentionalQuitHelper {

    private final Handler unintentionalQuitHandler;
    private final CaravanActivity masterActivity;
    private Runnable unintentionalQuitRunnable;

    UnintentionalQuitHelper(CaravanActivity caravanActivity) {
        masterActivity = caravanActivity;
        unintentionalQuitHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null key or value posts nothing. Each call replaces the stored Runnable, so
     * cancelUnintentionalQuit removes only the one from the latest call.
     */
    public void scheduleUnintentionalQuit(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        unintentionalQuitRunnable = new Runnable() {
            @Override
            public void run() {
                Context context = masterActivity.getApplicationContext();
                // The file name is the package name plus ".v2.playerprefs"; apply writes to disk
                // asynchronously.
                SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit();
                editor.putString(key, value);
                editor.apply();
            }
        };
        unintentionalQuitHandler.postDelayed(unintentionalQuitRunnable, 5000);
    }

    public void cancelUnintentionalQuit() {
        if (unintentionalQuitRunnable != null) {
            unintentionalQuitHandler.removeCallbacks(unintentionalQuitRunnable);
        }
    }
}
