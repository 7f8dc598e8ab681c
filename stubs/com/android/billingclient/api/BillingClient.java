// Stand-in for Google Play's billing library: the billing service lives in the Play Store, absent
// here. It answers unpaid. It connects, and knows only the products and owned purchases that a test's
// own calls added (none otherwise); every purchase flow ends without a payment, with ITEM_ALREADY_OWNED
// for a product the user owns and USER_CANCELED for any other. Consuming forgets the purchase.
// Listeners are called on the main thread; after endConnection each call answers SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** For tests only: a product that the store sells. */
    public static void addProductForTest(ProductDetails productDetails) {
        products.add(productDetails);
    }

    /** For tests only: a purchase that the user owns and has not consumed. */
    public static void addOwnedPurchaseForTest(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    /** For tests only: the store forgets every product and purchase. */
    public static void clearForTest() {
        products.clear();
        ownedPurchases.clear();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainThread.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED).build();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
            for (ProductDetails productDetails : products) {
                if (ready && productDetails.getProductId().equals(wanted.getProductId())) {
                    found.add(productDetails);
                }
            }
        }
        BillingResult result = result(BillingResponseCode.OK);
        mainThread.post(() -> listener.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        boolean owned = ownedPurchases.stream().anyMatch(purchase -> purchase.getProducts().contains(productId));
        BillingResult outcome = result(owned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED);
        if (ready) {
            mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, null));
        }
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>(ready ? ownedPurchases : List.of());
        BillingResult result = result(BillingResponseCode.OK);
        mainThread.post(() -> listener.onQueryPurchasesResponse(result, owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        if (ready) {
            ownedPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        BillingResult result = result(BillingResponseCode.OK);
        mainThread.post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
    }
}
