/*
 * Robolectric tests for BillingHelper on top of the Play Billing client. initialize connects,
 * queryProductDetails must come before purchase, and purchases come back through a
 * PurchaseListener tagged with a PurchaseType: DEFAULT, RETRY or AUTO_RETRY. Before each test the
 * billing client's test hooks set the store's products and owned purchases, and TestStore builds
 * purchases that are or are not signed with its key. Both listeners append lines to heard, so each
 * test checks one ordered list. Tests idle the main looper after each asynchronous call before
 * reading it.
 */
package net.renroria.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import caravan.renroria.net.caravanandroidtools.Host;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /** What Unity's listeners heard. */
    private final List<String> heard = new ArrayList<>();
    private final BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseSuccess(List<Purchase> purchases, BillingHelper.PurchaseType purchaseType) {
            for (Purchase purchase : purchases) {
                heard.add(purchaseType + " " + purchase.getAccountIdentifiers().getObfuscatedProfileId());
            }
        }

        @Override
        public void onPurchaseError(BillingError billingError, String activeProductId, BillingHelper.PurchaseType purchaseType) {
            // Writes each error as type, code, product id and message, so a missing product id
            // shows as "null".
            heard.add(purchaseType + " error " + billingError.getErrorCode() + " " + activeProductId + ": " + billingError.getMessage());
        }
    };
    private final BillingHelper.QueryProductDetailsListener productsListener = new BillingHelper.QueryProductDetailsListener() {
        @Override
        public void onSuccess(List<Product> products) {
            for (Product product : products) {
                // Writes each product as its id, title, description and price.
                heard.add(product.productId + " " + product.title + " " + product.description + " " + product.price);
            }
        }

        @Override
        public void onError(BillingError billingError) {
            heard.add("error " + billingError.getErrorCode());
        }
    };
    private Activity activity;
    private BillingHelper billingHelper;

    @Before
    public void initialize() {
        // Resets the billing client's test state, then offers exactly two products, gems and
        // coins.
        BillingClient.clearForTest();
        BillingClient.addProductForTest(new ProductDetails("gems", "Gems", "A pile of gems", "$0.99"));
        BillingClient.addProductForTest(new ProductDetails("coins", "Coins", "A bag of coins", "$1.99"));
        // Host.start returns a holder whose get gives the Activity used for initialize and
        // purchase.
        activity = Host.start(null).get();
        billingHelper = new BillingHelper(TestStore.PUBLIC_KEY, purchaseListener);
        billingHelper.initialize(activity, new BillingHelper.InitializeListener() {
            @Override
            public void onSuccess() {
                heard.add("initialized");
            }

            @Override
            public void onError(BillingError billingError) {
                heard.add("not initialized");
            }
        });
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private List<String> heardSinceStart() {
        return heard.subList(1, heard.size());
    }

    @Test
    public void initializesThenGivesTheProductsTheStoreKnows() {
        // The unknown id is left out quietly, and only products the store knows are returned, with
        // no error.
        billingHelper.queryProductDetails(List.of("gems", "unknown"), productsListener);
        idle();
        assertEquals(List.of("initialized", "gems Gems A pile of gems $0.99"), heard);
    }

    @Test
    public void purchaseNeedsQueriedProductsAndEndsUnpaid() {
        // A purchase before any query fails at once with code 1001 and names the product. After
        // the query, the purchase reaches the store, whose response code 1 is passed on as error
        // 1.
        billingHelper.purchase(activity, "gems", "payload");
        billingHelper.queryProductDetails(List.of("gems"), productsListener);
        idle();
        billingHelper.purchase(activity, "gems", "payload");
        idle();
        assertEquals(List.of("DEFAULT error 1001 gems: Purchase failed. productDetails not found.",
                "gems Gems A pile of gems $0.99",
                "DEFAULT error 1 gems: Response code: 1."), heardSinceStart());
    }

    @Test
    public void signedPurchaseSucceedsAndIsConsumed() throws Exception {
        Purchase purchase = TestStore.purchase("gems", Purchase.PurchaseState.PURCHASED, "tx-1", true);
        BillingClient.addOwnedPurchaseForTest(purchase);
        // onPurchasesUpdated is called directly, as the client would after a purchase. A signed
        // PURCHASED purchase is delivered as DEFAULT. Consuming tx-1 leaves nothing owned, so the
        // retry reports 1001 with a null product id.
        billingHelper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase));
        billingHelper.consumePurchase("tx-1");
        idle();
        billingHelper.retryPurchases();
        idle();
        assertEquals(List.of("DEFAULT tx-1",
                "RETRY error 1001 null: Retry purchases failed. There is not any unfinished transaction."), heardSinceStart());
    }

    @Test
    public void pendingAndBadlySignedPurchasesAreNotDelivered() throws Exception {
        // A PENDING purchase is reported as error 1002. A purchase that fails the signature check
        // is dropped, which leaves an empty list that is reported as 1001.
        billingHelper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                List.of(TestStore.purchase("gems", Purchase.PurchaseState.PENDING, "tx-2", true)));
        billingHelper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                List.of(TestStore.purchase("gems", Purchase.PurchaseState.PURCHASED, "tx-3", false)));
        assertEquals(List.of("DEFAULT error 1002 null: Response code: 0. Purchase pending.",
                "DEFAULT error 1001 null: Purchase failed. purchases is null or empty."), heardSinceStart());
    }

    @Test
    public void alreadyOwnedDeliversTheOwnedPurchaseAsAutoRetry() throws Exception {
        // Both coins and gems are already owned. Buying gems again ends by delivering the owned
        // gems purchase, tx-5, as AUTO_RETRY.
        BillingClient.addOwnedPurchaseForTest(TestStore.purchase("coins", Purchase.PurchaseState.PURCHASED, "tx-4", true));
        BillingClient.addOwnedPurchaseForTest(TestStore.purchase("gems", Purchase.PurchaseState.PURCHASED, "tx-5", true));
        billingHelper.queryProductDetails(List.of("gems"), productsListener);
        idle();
        billingHelper.purchase(activity, "gems", "payload");
        idle();
        assertEquals("AUTO_RETRY tx-5", heard.get(heard.size() - 1));
    }

    @Test
    public void retryDeliversOwnedValidPurchases() throws Exception {
        BillingClient.addOwnedPurchaseForTest(TestStore.purchase("gems", Purchase.PurchaseState.PURCHASED, "tx-6", true));
        BillingClient.addOwnedPurchaseForTest(TestStore.purchase("gems", Purchase.PurchaseState.PURCHASED, "tx-7", false));
        BillingClient.addOwnedPurchaseForTest(TestStore.purchase("coins", Purchase.PurchaseState.PURCHASED, "tx-8", true));
        // Retry needs no product query. It delivers each owned purchase that passes the signature
        // check in the order added, so unsigned tx-7 is skipped.
        billingHelper.retryPurchases();
        idle();
        assertEquals(List.of("RETRY tx-6", "RETRY tx-8"), heardSinceStart());
    }

    @Test
    public void endConnectionEndsIt() {
        // After endConnection the helper does not reconnect, and a query fails with
        // SERVICE_DISCONNECTED.
        billingHelper.endConnection();
        billingHelper.queryProductDetails(List.of("gems"), productsListener);
        idle();
        assertEquals(List.of("error " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), heardSinceStart());
    }
}
