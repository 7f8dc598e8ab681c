/*
 * Runs UnityProxyActivity, the screen opened for a purchase from Unity, against the stubbed
 * billing client and the Host helper, whose messages() the tests compare with the calls expected
 * on Unity's side. Before each test, BillingProxy's static instance and the stub store are reset
 * and a host activity is started. The proxy screen is then opened with an intent naming the
 * product and a payload. Once a proxy is set up, the purchase ends, the screen reports exactly one
 * failure to Unity, broadcasts ACTION_FINISH and closes. With no proxy, it closes without
 * reporting anything.
 */
package net.renroria.billing.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import caravan.renroria.net.caravanandroidtools.Host;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import net.renroria.billing.BillingHelper;
import net.renroria.billing.BillingProxy;
import net.renroria.billing.TestStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityProxyActivityTest {
    private Activity unityActivity;

    @Before
    public void start() throws Exception {
        // Unity creates the proxy once per run of the game; each test starts before that.
        Field instance = BillingProxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the private static field to null means a test that never calls BillingProxy.init
        // sees no proxy, even after an earlier test's init; if the field were renamed,
        // getDeclaredField would throw and every test would fail here.
        instance.set(null, null);
        // The stub's products and owned purchases are static as well, so without this a product
        // added by one test would still be found by the next.
        BillingClient.clearForTest();
        unityActivity = Host.start(null).get();
    }

    private ActivityController<UnityProxyActivity> startPurchaseScreen() {
        // "gems" is the product that the purchase test adds to the store, so the flow can find its
        // details.
        Intent intent = new Intent(unityActivity, UnityProxyActivity.class).putExtra("sku", "gems").putExtra("developerPayload", "payload");
        return Robolectric.buildActivity(UnityProxyActivity.class, intent).setup();
    }

    @Test
    public void purchaseReportsOneOutcomeToUnityAndCloses() {
        // Unity's part: it sets up billing, fetches the products and creates the proxy.
        BillingClient.addProductForTest(new ProductDetails("gems", "Gems", "A pile of gems", "$0.99"));
        BillingHelper billingHelper = new BillingHelper(TestStore.PUBLIC_KEY, null);
        billingHelper.initialize(unityActivity, null);
        billingHelper.queryProductDetails(List.of("gems"), mock(BillingHelper.QueryProductDetailsListener.class));
        // The stub billing client answers through posts to the main looper, so idling delivers the
        // connection and product-details answers before the proxy is created.
        shadowOf(getMainLooper()).idle();
        BillingProxy.init("BillingProxyObject", billingHelper);

        ActivityController<UnityProxyActivity> screen = startPurchaseScreen();
        // Idling delivers the purchase outcome: nobody owns "gems", so the stub answers
        // USER_CANCELED, code 1, which becomes the OnPurchaseFail with errorCode 1 checked below.
        shadowOf(getMainLooper()).idle();

        assertTrue(screen.get().isFinishing());
        // get(0) expects ACTION_FINISH to be the first broadcast that the application sent.
        assertEquals(UnityProxyActivity.ACTION_FINISH, shadowOf(unityActivity.getApplication()).getBroadcastIntents().get(0).getAction());
        // The messages are checked after destroy, so the one-element list also shows that closing
        // the screen sends no second report.
        screen.destroy();
        assertEquals(List.of("BillingProxyObject.OnPurchaseFail({\"errorCode\":1,\"message\":\"Response code: 1.\",\"sku\":\"gems\"})"),
                Host.messages());
    }

    @Test
    public void withoutProxyTheScreenFinishesAtOnce() {
        // No init ran after the reset, so the screen is already finishing when setup returns,
        // without any looper idle.
        ActivityController<UnityProxyActivity> screen = startPurchaseScreen();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertEquals(List.of(), Host.messages());
    }
}
