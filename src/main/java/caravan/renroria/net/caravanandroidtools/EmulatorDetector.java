/*
 * Scores how closely the device's android.os.Build properties match a fixed set of emulator and
 * virtual-device build values, and separately renders those properties as one delimited text
 * record. checkBasic tests each property against literal substrings, prefixes or exact values and
 * adds one per hit, so the caller gets a count rather than a yes or no. Both methods read only
 * static platform values and keep no state, so they can be called repeatedly and in any order.
 */
package caravan.renroria.net.caravanandroidtools;

import android.os.Build;

public class EmulatorDetector {

    /**
     * Follows every key:value pair except the last, so the record can be split back into pairs on
     * this string.
     */
    private static final String SEPARATOR = "///";

    public int checkBasic() {
        // Each of the 44 checks below is independent and adds at most one, so the result ranges
        // from 0 to 44, and several checks can fire on one property; for example HARDWARE
        // "goldfish" plus BOARD "goldfish_x86" adds 2. A result of 0 means no listed value
        // matched.
        int rating = 0;

        if (Build.FINGERPRINT.contains("generic")) {
            rating++;
        }
        if (Build.FINGERPRINT.contains("sdk_google")) {
            rating++;
        }
        if (Build.FINGERPRINT.contains("sdk_gphone")) {
            rating++;
        }
        if (Build.MODEL.startsWith("google_sdk")) {
            rating++;
        }
        if (Build.MODEL.startsWith("sdk_gphone")) {
            rating++;
        }
        // Lower-casing first makes this test case-insensitive, unlike the plain contains and
        // startsWith checks, which match only the exact case written.
        if (Build.MODEL.toLowerCase().contains("droid4x")) {
            rating++;
        }
        if (Build.MODEL.contains("Emulator")) {
            rating++;
        }
        if (Build.MODEL.contains("Android SDK")) {
            rating++;
        }
        if (Build.MODEL.startsWith("iToolsAVM")) {
            rating++;
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            rating++;
        }
        // Build.UNKNOWN is "unknown", the value the platform reports when a build property is
        // unset, so this counts devices with no manufacturer set.
        if (Build.MANUFACTURER.equals("unknown")) {
            rating++;
        }
        if (Build.MANUFACTURER.startsWith("iToolsAVM")) {
            rating++;
        }
        // Any product beginning with "sdk" counts, so a product such as "sdk_gphone_x86" scores
        // here with no dedicated test of its own.
        if (Build.PRODUCT.startsWith("sdk")) {
            rating++;
        }
        if (Build.PRODUCT.startsWith("google_sdk")) {
            rating++;
        }
        if (Build.PRODUCT.equals("vbox86p")) {
            rating++;
        }
        if (Build.PRODUCT.equals("espressowifi")) {
            rating++;
        }
        if (Build.PRODUCT.equals("arc")) {
            rating++;
        }
        if (Build.PRODUCT.equals("ja3gxx")) {
            rating++;
        }
        if (Build.PRODUCT.toLowerCase().contains("nox")) {
            rating++;
        }
        if (Build.DEVICE.startsWith("iToolsAVM")) {
            rating++;
        }
        if (Build.DEVICE.startsWith("generic")) {
            rating++;
        }
        if (Build.DEVICE.startsWith("nacl")) {
            rating++;
        }
        if (Build.DEVICE.equals("vbox86p")) {
            rating++;
        }
        if (Build.DEVICE.equals("ja3g")) {
            rating++;
        }
        if (Build.DEVICE.equals("espressowifi")) {
            rating++;
        }
        if (Build.DEVICE.equalsIgnoreCase("andywin")) {
            rating++;
        }
        if (Build.HARDWARE.toLowerCase().contains("nox")) {
            rating++;
        }
        if (Build.HARDWARE.startsWith("vbox86")) {
            rating++;
        }
        if (Build.HARDWARE.startsWith("ranchu")) {
            rating++;
        }
        if (Build.HARDWARE.startsWith("goldfish")) {
            rating++;
        }
        if (Build.HARDWARE.startsWith("generic")) {
            rating++;
        }
        if (Build.HARDWARE.equals("arc")) {
            rating++;
        }
        if (Build.HARDWARE.equals("andy")) {
            rating++;
        }
        if (Build.BOOTLOADER.toLowerCase().contains("nox")) {
            rating++;
        }
        if (Build.SERIAL.toLowerCase().contains("nox")) {
            rating++;
        }
        if (Build.HOST.contains("Droid4x-BuildStation")) {
            rating++;
        }
        if (Build.BOARD.toLowerCase().contains("nox")) {
            rating++;
        }
        if (Build.BOARD.startsWith("goldfish")) {
            rating++;
        }
        if (Build.BOARD.startsWith("nacl")) {
            rating++;
        }
        if (Build.BOARD.startsWith("piranha")) {
            rating++;
        }
        if (Build.BOARD.startsWith("clovertrail")) {
            rating++;
        }
        if (Build.BRAND.equals("unknown")) {
            rating++;
        }
        if (Build.BRAND.equals("AndyOS")) {
            rating++;
        }
        if (Build.BRAND.startsWith("generic")) {
            rating++;
        }

        // No threshold is applied here; how many hits mean an emulator is for the caller to
        // decide.
        return rating;
    }

    public String getDeviceInfo() {
        // Each piece has the form "KEY:value///", and values are inserted as they are, so an unset
        // property shows up as the text "unknown".
        String fingerPrint = "FINGERPRINT:" + Build.FINGERPRINT + SEPARATOR;
        String manufacturer = "MANUFACTURER:" + Build.MANUFACTURER + SEPARATOR;
        String model = "MODEL:" + Build.MODEL + SEPARATOR;
        String brand = "BRAND:" + Build.BRAND + SEPARATOR;
        String device = "DEVICE:" + Build.DEVICE + SEPARATOR;
        String product = "PRODUCT:" + Build.PRODUCT + SEPARATOR;
        String board = "BOARD:" + Build.BOARD + SEPARATOR;
        String bootloader = "BOOTLOADER:" + Build.BOOTLOADER + SEPARATOR;
        String hardware = "HARDWARE:" + Build.HARDWARE + SEPARATOR;
        String type = "TYPE:" + Build.TYPE + SEPARATOR;
        String display = "DISPLAY:" + Build.DISPLAY + SEPARATOR;
        String host = "HOST:" + Build.HOST + SEPARATOR;
        String id = "ID:" + Build.ID + SEPARATOR;
        String release = "RELEASE:" + Build.VERSION.RELEASE + SEPARATOR;
        String incremental = "INCREMENTAL:" + Build.VERSION.INCREMENTAL + SEPARATOR;
        String sdk_int = "SDK_INT:" + Build.VERSION.SDK_INT + SEPARATOR;
        // USER comes last with no trailing separator, so the record ends like
        // "...SDK_INT:33///USER:builder" rather than with an empty field.
        String user = "USER:" + Build.USER;

        return fingerPrint + manufacturer + model + brand + device + product + board + bootloader + hardware + type + display + host + id + release + incremental + sdk_int + user;
    }
}
