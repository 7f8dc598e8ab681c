/*
 * Writes the billing package's log lines under one tag at debug, info, warning and error level;
 * purchaseLog writes at info level with a "Purchase: " prefix.
 */
package net.renroria.billing;

import android.util.Log;

import java.util.Locale;

/**
 * The billing package's log. Messages with arguments are format strings.
 */
public class Logger {
    private static final String TAG = "PeakBilling";

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void w(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void purchaseLog(String message) {
        Log.i(TAG, "Purchase: " + message);
    }

    /**
     * Formats only when arguments are given, so a message holding a literal % and no arguments is
     * logged as it is. Locale.US keeps number formatting the same on every device.
     */
    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(Locale.US, message, args);
    }
}
