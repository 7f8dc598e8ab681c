/*
 * Shows a local notification when an alarm broadcast arrives, built from the channel, title,
 * message, id and sound and vibration flags carried as intent extras. onReceive first stores the
 * context, its resources and the package name in static fields. Every helper below reads those
 * fields, so the helpers may only run after that step. Icons are found by name: the small icon
 * comes from drawables or the app icon, and the large icon comes from assets or drawables, shrunk
 * to the notification's large-icon size.
 */
package caravan.renroria.net.caravanandroidtools.localnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import caravan.renroria.net.caravanandroidtools.R;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LocalNotificationDisplayer extends BroadcastReceiver {
    private static Resources contextResources = null;
    private static Context serviceContext = null;
    private static String packageName = null;

    public void onReceive(Context context, Intent intent) {
        try {
            Log.d("PeakApi", "About to display notification...");

            contextResources = context.getResources();
            serviceContext = context;
            packageName = serviceContext.getPackageName();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channel = intent.getStringExtra("channel");
            String msg = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            boolean useSound = intent.getBooleanExtra("useSound", false);
            boolean useVibration = intent.getBooleanExtra("useVibration", false);
            // The id is both the PendingIntent request code and the notification id, so a later
            // broadcast with the same id replaces the shown notification instead of adding one.
            int id = intent.getIntExtra("id", 1);
            String targetClassName = intent.getStringExtra("theTargetClass");
            int smallIcon = getSmallIconId();

            // If the class cannot be found, this throws; the catch below logs it and no
            // notification is shown.
            Class<?> targetClass = Class.forName(targetClassName);

            //Create notification intent
            Intent theIntentOfLocalNotification = new Intent(context, targetClass);
            // Lets the opened activity tell that a local notification launched it.
            theIntentOfLocalNotification.putExtra("PEAK_LOCAL", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, theIntentOfLocalNotification, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(smallIcon);

            Bitmap largeIcon = getLargeIcon();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            if (useSound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_SYSTEM);
            }
            if (useVibration) {
                // The pattern is in milliseconds: wait 1000, then vibrate 1000.
                builder.setVibrate(new long[]{1000, 1000});
            }
            // From Android 8.0 a notification needs an existing channel, so the channel is created
            // before notify; creating one whose id already exists adds no duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(channel, "Local Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
            notificationManager.notify(id, builder.build());
        } catch (Exception e) {
            Log.e("PeakApi", "Can not play local notification!", e);
        }
    }

    /**
     * Falls back in order: a named drawable, then the application's icon, then a drawable called
     * app_icon; each lookup yields 0 when it finds nothing.
     */
    private static int getSmallIconId() {
        int smallIcon = getDrawableId("ic_stat_onesignal_default");

        if (smallIcon == 0) {
            smallIcon = serviceContext.getApplicationInfo().icon;
        }

        if (smallIcon == 0) {
            smallIcon = contextResources.getIdentifier("app_icon", "drawable", packageName);
        }

        return smallIcon;
    }

    private static Bitmap getLargeIcon() {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            bitmap = null;
        } else {
            bitmap = getBitmapFromAssetsOrResourceName("ic_onesignal_large_icon_default");
            //see the assets folder
            if (bitmap == null) {
                bitmap = getBitmapFromAssetsOrResourceName("ic_gamethrive_large_icon_default");
            }

            if (bitmap == null)
                return null;

            // If the dimension lookup or the scaling throws, the unscaled bitmap is returned.
            try {
                int width = (int) contextResources.getDimension(R.dimen.notification_large_icon_width);
                int height = (int) contextResources.getDimension(R.dimen.notification_large_icon_height);
                int bitmapHeight = bitmap.getHeight();
                int bitmapWidth = bitmap.getWidth();
                // This only shrinks, keeping the aspect ratio. With 64x64 bounds, 200x100 gives a
                // ratio of 2.0 and a height of 64/2 = 32, so 64x32; 100x200 gives 32x64; a square
                // 128x128 takes neither branch and becomes 64x64.
                if (bitmapWidth > width || bitmapHeight > height) {
                    float bitmapRatio = (float) bitmapWidth / bitmapHeight;

                    if (bitmapHeight > bitmapWidth) {
                        width = (int) (height * bitmapRatio);
                    } else if (bitmapWidth > bitmapHeight) {
                        height = (int) (width / bitmapRatio);
                    }

                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
            } catch (Throwable e) {
            }
        }

        return bitmap;
    }

    /**
     * Tries the asset with the bare name, then the asset with each extension from .png to .bmp,
     * then a drawable of that name; the first bitmap that decodes is returned, and null means all
     * of them failed.
     */
    private static Bitmap getBitmapFromAssetsOrResourceName(String bitmapName) {
        Bitmap assetBitmap = null;

        try (InputStream stream = serviceContext.getAssets().open(bitmapName)) {
            assetBitmap = BitmapFactory.decodeStream(stream);
        } catch (Throwable e) {
        }

        if (assetBitmap == null) {
            try {
                List<String> image_extensions = Arrays.asList(".png", ".webp", ".jpg", ".gif", ".bmp");
                Iterator<String> iterator = image_extensions.iterator();
                String extension;

                // Each pass tries one extension. Once the list is used up, the resource lookup
                // runs once and break ends the loop, whatever it found.
                do {
                    if (!iterator.hasNext()) {
                        int bitmapId = getResourceIcon(bitmapName);
                        if (bitmapId != 0) {
                            assetBitmap = BitmapFactory.decodeResource(contextResources, bitmapId);
                        }
                        break;
                    }

                    extension = iterator.next();

                    try (InputStream stream = serviceContext.getAssets().open(bitmapName + extension)) {
                        assetBitmap = BitmapFactory.decodeStream(stream);
                    } catch (Throwable e) {
                    }
                } while (assetBitmap == null);

                return assetBitmap;
            } catch (Throwable e) {
                assetBitmap = null;
            }
        }

        return assetBitmap;
    }

    private static boolean isValidResourceName(String name) {
        // matches must match the whole string, so this rejects only null and a single digit such
        // as "7"; "7a" passes.
        return name != null && !name.matches("^[0-9]");
    }

    private static int getResourceIcon(String iconName) {
        int icon = 0;


        // icon name can not be null or a single digit
        if (!isValidResourceName(iconName)) {
            return icon;
        }

        icon = getDrawableId(iconName);
        if (icon == 0) {
            try {
                // Falls back to reading the constant from the generated R.drawable class by
                // reflection; a missing field gives 0.
                icon = R.drawable.class.getField(iconName).getInt(null);
            } catch (Throwable e) {
                icon = 0;
            }
        }

        return icon;
    }

    private static int getDrawableId(String resourceName) {
        return contextResources.getIdentifier(resourceName, "drawable", packageName);
    }


}
