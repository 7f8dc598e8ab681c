/*
 * Static bridge that the Unity side calls into. After Init stores the activity, the other methods
 * use that activity or its application context to reach Android services and to hand work to the
 * helpers for popups, notifications, backup, age checks and quit reminders. Results either return
 * directly as strings or numbers or come back later through UnitySendMessage to the object named
 * in gameObjectName. Init must run before any other method, since they read _masterActivity and
 * the quit helper without null checks.
 */
package caravan.renroria.net.caravanandroidtools;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import caravan.renroria.net.caravanandroidtools.notifications.NotificationService;
import caravan.renroria.net.caravanandroidtools.notifications.PetLiveActivityNotification;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.util.Locale;

public class CaravanTools
{
    private static CaravanActivity _masterActivity; // This will be populated by the CaravanActivity

    public static String InternalStoragePath;
    public static String CountryCode;
    /**
     * Receiver object for every UnitySendMessage call these tools and their helpers make.
     */
    public static String gameObjectName = "NativeSupportToolProxy";

    private static final String DEEPLINK_SCHEME = "toonblast://";
    private static final String APPLINK_TOONBLAST_HOST = "https://share.example";
    private static final String APPLINK_ONELINK_HOST = "https://go.example";

    private static ReviewManager reviewManager;
    private static UnintentionalQuitHelper unintentionalQuitHelper;

    private static final String DELIMINATOR = ":";
    private static final String EMPTY_STRING = "";

    /**
     * Order matters: the activity is stored first because setCountryCode and checkDeepLink read
     * it, and the quit helper must exist before scheduleUnintentionalQuit or
     * cancelUnintentionalQuit runs.
     */
    public static void Init(String internalStoragePath, CaravanActivity activity)
    {
        InternalStoragePath = internalStoragePath;
        _masterActivity = activity;
        setCountryCode();
        // Handles a link that launched the app; links arriving later come through the activity's
        // onNewIntent.
        checkDeepLink(_masterActivity.getIntent());
        unintentionalQuitHelper = new UnintentionalQuitHelper(activity);
        VibrationHelper.initialize(_masterActivity.getApplicationContext());
    }

    public static void checkDeepLink(Intent intent)
    {
        if(intent != null)
        {
            String intentStr = intent.getDataString();

            // Only data strings with one of the three prefixes are forwarded, whole and unparsed;
            // an intent with no data or another scheme is ignored.
            if(intentStr != null && (intentStr.startsWith(DEEPLINK_SCHEME)
                    || intentStr.startsWith(APPLINK_TOONBLAST_HOST)
                    || intentStr.startsWith(APPLINK_ONELINK_HOST)))
            {
                UnityPlayer.UnitySendMessage(gameObjectName, "OnLaunchWithDeepLink", intentStr);
            }
        }
    }

    public static void setCountryCode()
    {
        // Takes the country of the first configured locale, which is an empty string when that
        // locale has no region.
        CountryCode =   _masterActivity.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public static void showConsentPopup(String title, String message, String okText, String targetLabel1, String targetLabel2, String targetUrl2, String targetUrl1)
    {
        AlertViewFacade.showConsentPopup(_masterActivity, title, message, okText, targetLabel1, targetLabel2, targetUrl2, targetUrl1);
    }

    public static void hideNativePopup()
    {
        AlertViewFacade.hideNativePopup();
    }

    public static void scheduleNotification(int id, String title, String message)
    {
        NotificationService.scheduleNotificationWithContext(_masterActivity.getApplicationContext(), id, title, message);
    }

    public static void clearNotifications()
    {
        NotificationService.clearNotificationsWithContext(_masterActivity.getApplicationContext());
    }

    public static String getSignatureText()
    {
        // The result is the SHA-1 of the first signing certificate, each digest byte written as a
        // signed decimal followed by a colon, so bytes 0x1F and 0xA0 give "31:-96:". A SHA-1
        // digest has 20 bytes, so a full result holds 20 numbers and ends with a colon; any
        // failure returns the empty string.
        String signatureString = "";

        try {
            PackageInfo packageInfo =  _masterActivity.getPackageManager().getPackageInfo(_masterActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(signature.toByteArray());
                byte[] digest = messageDigest.digest();

                for (byte byteValue : digest)
                {
                    signatureString += Byte.toString(byteValue) + DELIMINATOR;
                }
            }
        }
        catch (Exception ignored) { }
        return signatureString;
    }

    public static String getCurrentCultureString()
    {
        // Yields "" without a language, the language alone such as "en" without a country, and
        // "en-US" when both are present.
        String r = "";

        try{
            Locale loc = Locale.getDefault();
            if(loc == null)
            {
                return r;
            }

            String lang = loc.getLanguage();
            if(lang == null || lang == EMPTY_STRING)
            {
                return r;
            }
            try
            {
                r = lang;
                String country = loc.getCountry();
                if(country == null || country == EMPTY_STRING)
                {
                    return r;
                }

                r = lang + "-" + country;
            }
            catch(Exception ignore)
            {

            }
            finally {
                // A return inside finally overrides the earlier returns and any exception, so the
                // method ends with the last value assigned to r.
                return r;
            }
        } catch (Throwable tex) {
            return r;
        }
    }

    public static String getSdkVersion()
    {
        String ver = "";

        try{
            ver = String.valueOf(Build.VERSION.SDK_INT);

        } catch (Exception ignored)
        {
        }
        return ver;
    }

    public static String getDeviceBuildInfo()
    {
        String deviceInfo = EMPTY_STRING;
        try
        {
            final EmulatorDetector emulatorDetector = new EmulatorDetector();
            // A score of zero or less leaves the empty string; a positive score such as 3 gives
            // "3:" followed by the detector's device info. An exception also yields the empty
            // string.
            int emulatorScore = emulatorDetector.checkBasic();
            if(emulatorScore > 0)
            {
                deviceInfo = emulatorScore + DELIMINATOR + emulatorDetector.getDeviceInfo();
            }
        }
        catch (Exception exc)
        {
            deviceInfo = EMPTY_STRING;
        }

        return deviceInfo;
    }

    public static String getStreamingAssetPath()
    {
        // Returns the path of the app's installed package file.
        return _masterActivity.getPackageCodePath();
    }

    public static void backupData(String data)
    {
        CaravanBackupAgent.requestBackup(_masterActivity, data);
    }

    public static void restoreData() { CaravanBackupAgent.requestRestore(_masterActivity);  }

    public static void showReviewPopup()
    {
        // Created on first use and reused for later calls.
        if(reviewManager == null)
            reviewManager = ReviewManagerFactory.create(_masterActivity);

        reviewManager.requestReviewFlow().addOnCompleteListener(
                new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        // A failed request is dropped silently, so the game gets no signal about
                        // whether the review flow appeared.
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            reviewManager.launchReviewFlow(_masterActivity, reviewInfo);
                        }
                    }
                });
    }

    public static void openInstagramAppOrWebPage()
    {
        try
        {
            PackageManager packageManager =  _masterActivity.getPackageManager();
            // When the app isn't installed this returns null, so the next line throws and the
            // catch opens the web profile instead.
            Intent intent = packageManager.getLaunchIntentForPackage("com.instagram.android");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://instagram.com/_u/examplegame"));
            safedk_CaravanActivity_startActivity_6cd544c251de0c20a78aaf57c9b60e87(_masterActivity, intent);
        }
        catch (Exception ignore)
        {
            openWebPage("https://instagram.com/examplegame/");
        }
    }

    public static void openFacebookAppOrWebPage()
    {
        try
        {
            PackageManager packageManager =  _masterActivity.getPackageManager();
            // Throws when the app isn't installed, which sends control to the web fallback.
            PackageInfo pi = packageManager.getPackageInfo("com.facebook.katana", 0);

            int versionCode = pi.versionCode;

            // App versions at or above the threshold get a direct page link; older ones open the
            // web address through the app.
            String URL = versionCode >= 3002850 ? "fb://page/123456789012345" :
                    "fb://facewebmodal/f?href=https://www.facebook.com/examplegame";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            safedk_CaravanActivity_startActivity_6cd544c251de0c20a78aaf57c9b60e87(_masterActivity, intent);
        }
        catch (Exception ignore)
        {
            openWebPage("https://www.facebook.com/examplegame/");
        }
    }

    /**
     * Any failure, such as no app able to show the page, is swallowed.
     */
    private static void openWebPage(String url) {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            safedk_CaravanActivity_startActivity_6cd544c251de0c20a78aaf57c9b60e87(_masterActivity, intent);
        }
        catch (Exception ignore) {
        }
    }

    public static void initializeFBAudienceNetwork()
    {
        // The guard makes repeated calls harmless.
        if(AudienceNetworkAds.isInitialized(_masterActivity))
            return;

        AudienceNetworkAds.initialize(_masterActivity);
    }

    public static void scheduleUnintentionalQuit(String title, String message)
    {
        unintentionalQuitHelper.scheduleUnintentionalQuit(title, message);
    }

    public static void cancelUnintentionalQuit()
    {
        unintentionalQuitHelper.cancelUnintentionalQuit();
    }

    public static long getAvailableMemory()
    {
        ActivityManager activityManager = (ActivityManager)_masterActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        // Reports memory left before the system's low-memory threshold, clamped at zero:
        // 1,500,000,000 bytes available with a 200,000,000 threshold gives 1,300,000,000, and
        // availMem below the threshold gives 0.
        return Math.max(outInfo.availMem - outInfo.threshold, 0);
    }

    public static long getAvailableMemoryLegacy()
    {
        ActivityManager activityManager = (ActivityManager)_masterActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        // Raw available memory, without subtracting the threshold.
        return outInfo.availMem;
    }

    public static void requestAgeData()
    {
        // The result is delivered later through OnAgeDataReceived rather than returned.
        AgeVerificationHelper.checkUserAge(_masterActivity.getApplicationContext());
    }

    public static void startPetLiveActivity(double petSpeed, String skinId)
    {
        PetLiveActivityNotification.start(_masterActivity.getApplicationContext(), petSpeed, skinId);
    }

    public static void stopPetLiveActivity()
    {
        PetLiveActivityNotification.stop(_masterActivity.getApplicationContext());
    }

    /**
     * Checks if notifications are enabled for the app.
     * @return 2 for Authorized, 1 for Denied
     */
    public static int checkNotificationsEnabled() {
        NotificationManager notificationManager =
                (NotificationManager) _masterActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing NotificationManager counts as denied.
        if (notificationManager != null && notificationManager.areNotificationsEnabled()) {
            return 2; // AUTHORIZED
        }

        return 1; // DENIED
    }

    /**
     * Opens the app notification settings on the device.
     */
    public static void openNotificationSettings() {
        try {
            Intent intent = new Intent();

            // For Android 8.0 (API 26) and above use the new API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, _masterActivity.getPackageName());
            }
            // For older versions pass the package and uid extras
            else {
                // Both branches use the same action; older releases also get package and uid
                // extras.
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", _masterActivity.getPackageName());
                intent.putExtra("app_uid", _masterActivity.getApplicationInfo().uid);
            }

            safedk_CaravanActivity_startActivity_6cd544c251de0c20a78aaf57c9b60e87(_masterActivity, intent);
        } catch (Exception e) {
            // Fallback to general app settings if notification settings fail
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Reached when opening the notification settings throws, for example when no activity
            // handles it; the app's general details page is opened instead.
            intent.setData(Uri.parse("package:" + _masterActivity.getPackageName()));
            safedk_CaravanActivity_startActivity_6cd544c251de0c20a78aaf57c9b60e87(_masterActivity, intent);
        }
    }

    // Logs the call and starts the activity unless the intent is null
    public static void safedk_CaravanActivity_startActivity_6cd544c251de0c20a78aaf57c9b60e87(CaravanActivity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcaravan/renroria/net/caravanandroidtools/CaravanActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
