/*
 * Shows at most one native Android dialog at a time for a Unity game, tracking it in one shared
 * static field. The dialog is either a non-cancelable force-update prompt whose button opens a
 * URL, or a non-cancelable consent prompt whose body has tappable terms and privacy phrases. Each
 * show method does nothing while a dialog is recorded, and each close path dismisses the dialog
 * and clears the field so a later show call works again. Consent taps and accepts are reported to
 * Unity through UnitySendMessage, aimed at the object named by CaravanTools.gameObjectName.
 */
package caravan.renroria.net.caravanandroidtools.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import caravan.renroria.net.caravanandroidtools.CaravanTools;

import com.unity3d.player.UnityPlayer;

public class AlertViewFacade {
    /**
     * Holds the one dialog on screen, or null when none is. Both show methods use it as their
     * guard.
     */
    private static AlertDialog currentAlert = null;

    public static void showForceUpdatePopup(final Context context, String description, String buttonText, final String url) {

        if (currentAlert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(description);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    buttonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                            currentAlert.dismiss();
                            // Clearing the field after dismissing lets a later call show a new
                            // dialog.
                            currentAlert = null;
                        }
                    });

            currentAlert = builder.create();
            currentAlert.show();
        }
    }

    /**
     * Each span, on tap, sends OnTapConsentPopup to Unity, dismisses and clears the recorded
     * dialog, then opens the url in a viewing activity.
     */
    private static void SetClickableSpan(final Context context, SpannableString spannableStr, final String text, final String url) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                UnityPlayer.UnitySendMessage(CaravanTools.gameObjectName, "OnTapConsentPopup", "");
                currentAlert.dismiss();
                currentAlert = null;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        };

        String content = spannableStr.toString();
        // Only the last occurrence of the phrase becomes clickable: in "Terms ... see Terms", the
        // span covers the second "Terms". A phrase that is not in the text gives -1, and the text
        // is left plain.
        int startIndex = content.lastIndexOf(text);
        if (startIndex < 0) {
            return;
        }
        int endIndex = startIndex + text.length();
        spannableStr.setSpan(clickableSpan, startIndex, endIndex, 0);
    }

    public static void showConsentPopup(final Context context, String titleText, String descText, String buttonText, String tosText, String privacyText, String privacyUrl, String termsUrl) {
        if (currentAlert == null) {
            final SpannableString descSpannableString = new SpannableString(descText);

            // Both spans go onto the same SpannableString before it is given to the TextView, so
            // both phrases are live in the shown text.
            SetClickableSpan(context, descSpannableString, tosText, termsUrl);
            SetClickableSpan(context, descSpannableString, privacyText, privacyUrl);

            final TextView title = new TextView(context);
            title.setText(titleText);
            
            title.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
            
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            // setPadding takes raw pixels, so this spacing varies with screen density, unlike the
            // text size set in sp above.
            title.setPadding(0, 20, 0, 20);
            title.setGravity(Gravity.CENTER);

            TextView textView = new TextView(context);
            textView.setText(descSpannableString);
            textView.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
            textView.setPadding(30, 20, 30, 20);
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setGravity(Gravity.CENTER);
            textView.setLineSpacing(0f, 1.2f);

            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            builder.setCancelable(false)
                    .setView(textView)
                    .setCustomTitle(title);

            builder.setPositiveButton(
                    buttonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Unity is told before the dialog closes. The null check skips the
                            // dismiss if the dialog was already cleared.
                            UnityPlayer.UnitySendMessage(CaravanTools.gameObjectName, "OnAcceptConsentPopup", "");
                            if (currentAlert != null) {
                                currentAlert.dismiss();
                                currentAlert = null;
                            }
                        }
                    });


            currentAlert = builder.create();
            currentAlert.show();
        }
    }

    /**
     * Closes whichever dialog is recorded, whether it is a force-update or a consent popup.
     */
    public static void hideNativePopup() {
        if (currentAlert != null) {
            currentAlert.dismiss();
            currentAlert = null;
        }
    }

    /**
     * Does the same as hideNativePopup, so it also closes a consent popup if one is showing.
     */
    public static void cancelForceUpdatePopup() {
        if (currentAlert != null) {
            currentAlert.dismiss();
            currentAlert = null;
        }
    }
}
