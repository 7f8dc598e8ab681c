/*
 * Shows one native consent dialog at a time for the Unity game, with up to two words in its
 * message turned into browser links, and reports taps back to Unity through UnitySendMessage. The
 * static currentAlert is the only shared state: showConsentPopup sets it, and the link handler,
 * the OK button and hideNativePopup each dismiss the dialog and clear it, which is what lets the
 * next showConsentPopup call go through.
 */
package caravan.renroria.net.caravanandroidtools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class AlertViewFacade {
    /**
     * Holds the dialog while it is on screen and null otherwise; a non-null value blocks any new
     * popup.
     */
    private static AlertDialog currentAlert;

    /**
     * Attaches a tap handler to the first match of targetString; the handler reports
     * OnTapConsentPopup to Unity, closes the dialog and then opens url in whatever app handles
     * ACTION_VIEW.
     */
    private static void SetClickableSpan(Context context, SpannableString spannableString, String targetString, String url)
    {
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                UnityPlayer.UnitySendMessage(CaravanTools.gameObjectName, "OnTapConsentPopup", "");
                // Clearing the field matters because showConsentPopup refuses to open while it is
                // non-null.
                currentAlert.dismiss();
                currentAlert = null;

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, browserIntent);
            }
        };

        String text = spannableString.toString();
        // Only the first occurrence of the label becomes a link; a label missing from the message
        // gets none.
        int ix = text.indexOf(targetString);
        if (ix < 0) return;
        spannableString.setSpan(clickableSpan, ix, ix + targetString.length(), 0);
    }

    // Logs the call and starts the activity unless the intent is null
    private static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public static void showConsentPopup(Context context, String title, String message, String okText, String targetLabel1, String targetLabel2, String targetUrl2, String targetUrl1)
    {
        // A second call while a dialog is open is ignored rather than stacking dialogs.
        if(currentAlert != null) return;

        SpannableString spannableString = new SpannableString(message);
        // Label 1 pairs with url 1 and label 2 with url 2, even though the parameter list takes
        // url 2 before url 1.
        SetClickableSpan(context, spannableString, targetLabel1, targetUrl1);
        SetClickableSpan(context, spannableString, targetLabel2, targetUrl2);


        TextView titleTextView = new TextView(context);
        titleTextView.setText(title);
        titleTextView.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        titleTextView.setPadding(0, 20, 0, 20);
        titleTextView.setGravity(Gravity.CENTER);

        TextView content = new TextView(context);
        content.setText(spannableString);
        content.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));       // foreground color
        content.setPadding(30, 20, 30, 20);
        // Without LinkMovementMethod the ClickableSpans would still be drawn but would not react
        // to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setGravity(Gravity.CENTER);
        content.setLineSpacing(0.0f, 1.2f);

// alert dialog configuration
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        // Not cancelable, so back presses and outside taps leave it open; it closes only through
        // OK, a link or hideNativePopup.
        builder.setCancelable(false)
                .setView(content)
                .setCustomTitle(titleTextView);

        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unity hears of the acceptance first; the dialog is then closed and the field
                // cleared so a later popup can open.
                UnityPlayer.UnitySendMessage(CaravanTools.gameObjectName, "OnAcceptConsentPopup", "");

                if(currentAlert != null){
                    currentAlert.dismiss();
                    currentAlert = null;
                }
            }
        });
        // Stored before show so that hideNativePopup and both tap handlers can reach it.
        currentAlert = builder.create();
        currentAlert.show();
    }

    public static void hideNativePopup()
    {
        if(currentAlert == null) return;
        currentAlert.dismiss();
        currentAlert = null;
    }
}
