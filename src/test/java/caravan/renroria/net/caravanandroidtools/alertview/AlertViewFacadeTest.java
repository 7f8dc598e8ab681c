/*
 * Robolectric tests for AlertViewFacade's two popups. The first is a force-update dialog that
 * allows only one at a time, and the second is a consent dialog whose message carries tappable
 * links. Each test starts the host the way the game does and takes the Activity published in
 * UnityPlayer.currentActivity. It then shows a popup and reads the dialog back through
 * ShadowAlertDialog. The @After hook cancels the force-update popup so that each test begins
 * without one open.
 */
package caravan.renroria.net.caravanandroidtools.alertview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import caravan.renroria.net.caravanandroidtools.Host;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertViewFacadeTest {
    private Activity activity;

    /**
     * Host.start(null) must come first, because the activity field is read from
     * UnityPlayer.currentActivity straight after it.
     */
    @Before
    public void startAsUnityDoes() {
        Host.start(null);
        activity = UnityPlayer.currentActivity;
    }

    @After
    public void cancel() {
        AlertViewFacade.cancelForceUpdatePopup();
    }

    @Test
    public void forceUpdateButtonOpensTheStoreAndFreesTheSlot() {
        AlertViewFacade.showForceUpdatePopup(activity, "A new version is out.", "Update", "market://details?id=net.renroria.toonblast");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is out.", shadowOf(dialog).getMessage().toString());
        // A second call while the first dialog is showing does not replace it. The latest dialog
        // stays the same object, and the second message and store link are ignored, as the started
        // intent later shows.
        AlertViewFacade.showForceUpdatePopup(activity, "Second", "Update", "market://other");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click queued before the started intent and the
        // dialog state are checked.
        shadowOf(getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=net.renroria.toonblast", intent.getDataString());
        assertFalse(dialog.isShowing());
        // Once the first dialog is dismissed the slot is free again, so this call shows a fresh
        // dialog.
        AlertViewFacade.showForceUpdatePopup(activity, "Again", "Update", "market://details");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cancelClosesThePopup() {
        AlertViewFacade.showForceUpdatePopup(activity, "A new version is out.", "Update", "market://details");
        AlertViewFacade.cancelForceUpdatePopup();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void consentVariantLinksTheLastOccurrenceOfEachLabel() {
        // The labels come in the order Terms then Privacy, but the URLs come in the order privacy
        // then terms. "Terms" appears twice in the text, and only its last occurrence is linked.
        // That occurrence starts at index 18, because "Terms apply. Read " is 18 characters long.
        AlertViewFacade.showConsentPopup(activity, "Welcome", "Terms apply. Read Terms and Privacy.", "OK",
                "Terms", "Privacy", "https://example.com/privacy", "https://example.com/terms");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spanned text = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals(18, text.getSpanStart(links[0]));

        // links[0] is the earlier span, the Terms link. Its click opens the terms URL, closes the
        // dialog and sends exactly one message through the host, OnTapConsentPopup on
        // NativeSupportToolProxy.
        links[0].onClick(shadowOf(dialog).getView());

        assertEquals("https://example.com/terms", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        assertEquals(List.of("NativeSupportToolProxy.OnTapConsentPopup()"), Host.messages());
    }

    @Test
    public void consentVariantShowsWhenALabelIsMissingFromTheText() {
        // "Privacy" is missing from this text, so only the Terms link is made and the dialog still
        // shows.
        AlertViewFacade.showConsentPopup(activity, "Welcome", "Read the Terms.", "OK",
                "Terms", "Privacy", "https://example.com/privacy", "https://example.com/terms");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Spanned text = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
        assertEquals(1, text.getSpans(0, text.length(), ClickableSpan.class).length);
    }
}
