/*
 * Checks the consent popup shown through CaravanTools: its title and message, its accept button,
 * the links laid over two labels inside the message, and that only one popup shows until it is
 * hidden. Each test starts from a running CaravanActivity with the popup already shown, and hides
 * it afterwards. Results are read from Robolectric's dialog and activity shadows and from the
 * lines Unity received, through Host.messages.
 */
package caravan.renroria.net.caravanandroidtools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertViewFacadeTest {
    /**
     * Holds both link labels, "Terms" and "Privacy Policy", so each can become a clickable span.
     */
    private static final String MESSAGE = "Read the Terms and the Privacy Policy.";
    private CaravanActivity activity;

    @Before
    public void showConsentPopup() {
        activity = Host.start(null).get();
        // The labels come Terms first then Privacy Policy, but the URLs come privacy first then
        // terms; eachLabelLinksToItsOwnUrl shows that each label still opens its own URL.
        CaravanTools.showConsentPopup("Welcome", MESSAGE, "OK", "Terms", "Privacy Policy",
                "https://example.com/privacy", "https://example.com/terms");
    }

    @After
    public void hide() {
        // Hiding after each test leaves no dialog behind, since a second show is ignored while one
        // is up.
        CaravanTools.hideNativePopup();
    }

    /** Taps the link on the label, as a reader would. */
    private static void tapLink(AlertDialog dialog, String label) {
        // Finds the ClickableSpan whose covered text equals the label and clicks it. A label with
        // no span fails the test.
        TextView content = (TextView) shadowOf(dialog).getView();
        Spanned text = (Spanned) content.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
                span.onClick(content);
                return;
            }
        }
        throw new AssertionError("no link on " + label);
    }

    private String openedUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void showsTitleAndMessageAndAcceptTellsUnityAndCloses() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals(MESSAGE, ((TextView) shadowOf(dialog).getView()).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the dismissal and the message to Unity have
        // happened before the checks.
        shadowOf(getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(List.of("NativeSupportToolProxy.OnAcceptConsentPopup()"), Host.messages());
    }

    @Test
    public void eachLabelLinksToItsOwnUrl() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tapLink(dialog, "Terms");
        assertEquals(Intent.ACTION_VIEW + " https://example.com/terms", openedUrl());
        // A link tap also closes the popup and sends Unity OnTapConsentPopup, not the accept
        // message.
        assertFalse(dialog.isShowing());
        assertEquals(List.of("NativeSupportToolProxy.OnTapConsentPopup()"), Host.messages());

        // Shown again because the Terms tap closed the first popup.
        CaravanTools.showConsentPopup("Welcome", MESSAGE, "OK", "Terms", "Privacy Policy",
                "https://example.com/privacy", "https://example.com/terms");
        tapLink(ShadowAlertDialog.getLatestAlertDialog(), "Privacy Policy");
        assertEquals(Intent.ACTION_VIEW + " https://example.com/privacy", openedUrl());
    }

    @Test
    public void oneDialogAtATimeUntilHidden() {
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        CaravanTools.showConsentPopup("Again", MESSAGE, "OK", "Terms", "Privacy Policy", "u2", "u1");
        // The second call is ignored while a popup shows: the newest dialog is still the first
        // one, titled "Welcome".
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        CaravanTools.hideNativePopup();
        assertFalse(first.isShowing());
    }

    @Test
    public void aLabelMissingFromTheMessageGetsNoLinkAndThePopupStillShows() {
        // The popup from setup is hidden first; otherwise this show would be ignored.
        CaravanTools.hideNativePopup();
        // "Conditions" does not occur in the message, so it gets no link. The popup still shows
        // and Privacy Policy still links.
        CaravanTools.showConsentPopup("Welcome", MESSAGE, "OK", "Conditions", "Privacy Policy",
                "https://example.com/privacy", "https://example.com/terms");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        tapLink(dialog, "Privacy Policy");
        assertEquals(Intent.ACTION_VIEW + " https://example.com/privacy", openedUrl());
    }
}
