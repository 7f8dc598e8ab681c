/*
 * Adapts an in-app billing helper (IabHelper) to PeakBillingInterface, covering setup, product
 * queries, purchases, consumption and the replay of unfinished purchases. Each operation calls the
 * helper asynchronously and turns IabResult, SkuDetails and Purchase objects into BillingError,
 * Product and listener callbacks. initialize must run first, because queryInventory, purchase,
 * consumePurchase and retryPurchases use iabHelper directly. Each purchase is tagged with a
 * locally generated transaction id carried inside its developer payload. Purchases made in this
 * session are kept in purchases and those replayed from inventory in pendingPurchases, and
 * consumePurchase searches both by that id.
 */
package net.renroria.billing.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renroria.billing.BillingError;
import net.renroria.billing.BillingUtil;
import net.renroria.billing.PeakBillingInterface;
import net.renroria.billing.Product;
import net.renroria.billing.googleplay.util.IabHelper;
import net.renroria.billing.googleplay.util.IabResult;
import net.renroria.billing.googleplay.util.Inventory;
import net.renroria.billing.googleplay.util.Logger;
import net.renroria.billing.googleplay.util.Purchase;
import net.renroria.billing.googleplay.util.SkuDetails;

public class GooglePlayBilling implements PeakBillingInterface {

    /**
     * Error code for the synthetic error sent when the helper was disposed before a query callback
     * arrived.
     */
    private static final int IAB_DEFAULT_ERROR_CODE = -101;

    /**
     * Request code under which the purchase screen is launched; its result comes back through
     * onActivityResult.
     */
    private static final int PURCHASE_REQUEST_CODE = 1082011;

    /**
     * Purchases from the latest successful retryPurchases query; null until one succeeds.
     */
    private List<Purchase> pendingPurchases;
    private IabHelper iabHelper;
    /**
     * Transaction id to purchase, filled by successful purchase flows in this instance.
     */
    private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    @Override
    public void initialize(Context context, String publicKey, final InitializeListener initializeListener) {
        iabHelper = new IabHelper(context, publicKey);
        iabHelper.enableDebugLogging(true);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // dispose may have cleared the helper before setup finished; the result is then
                // reported as an error whatever it says.
                if (iabHelper == null) {
                    initializeListener.onError(result.toBillingError());
                    return;
                }
                if (result.isSuccess()) {
                    initializeListener.onSuccess();
                } else {
                    initializeListener.onError(result.toBillingError());
                }
            }
        });

        Logger.d("Setup started.");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.purchaseLog("onActivityResult " + requestCode + " " + resultCode + " " + data);

        // Returning false tells the caller the result was not consumed here.
        if (iabHelper == null) {
            Logger.purchaseLog("onActivityResult iabHelper is null.");
            return false;
        }
        // The helper decides whether the request code belongs to it.
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dispose() {
        Logger.d("Disposing GooglePlayBilling.");
        if (iabHelper != null) {
            iabHelper.dispose();
            // Clearing the field lets pending callbacks detect disposal.
            iabHelper = null;
        }
    }

    @Override
    public void queryInventory(final String[] skus, final QueryInventoryListener queryInventoryListener) {
        iabHelper.queryInventoryAsync(true, Arrays.asList(skus), new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (iabHelper == null) {
                    // There is no usable helper result, so one is built here.
                    IabResult iabResult = new IabResult(IAB_DEFAULT_ERROR_CODE, "IabHelper is NULL.");
                    queryInventoryListener.onError(iabResult.toBillingError());
                    return;
                }
                if (result.isFailure()) {
                    queryInventoryListener.onError(result.toBillingError());
                    return;
                }
                // Products follow the order of the requested SKUs and unknown SKUs are dropped:
                // for ["a","b"] with only "a" known, the list holds one product. An empty list
                // still goes to onSuccess.
                List<Product> productList = new ArrayList<Product>(skus.length);
                for (String sku : skus) {
                    SkuDetails details = inventory.getSkuDetails(sku);
                    if (details != null) {
                        productList.add(details.toProduct());
                    }
                }
                queryInventoryListener.onSuccess(productList);
            }
        });
    }

    @Override
    public void purchase(Context context, final String sku, final String payload,
                         final PurchaseListener purchaseListener) {
        // The id is appended to the caller's payload so it returns inside the purchase, where
        // consumePurchase and retryPurchases read it back.
        final String transactionId = BillingUtil.generateTransactionId();
        final String developerPayload = BillingUtil.appendTransactionIdToPayload(payload, transactionId);

        // The context must be an Activity, or this cast throws ClassCastException.
        iabHelper.launchPurchaseFlow(
                ((Activity) context),
                sku,
                PURCHASE_REQUEST_CODE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        if (result.isSuccess()) {
                            // Stored so consumePurchase can find it by transaction id.
                            purchases.put(transactionId, info);

                            // Strips the transaction id so the caller gets its own payload back.
                            String returnPayload = BillingUtil.extractOriginalPayload(info.getDeveloperPayload());
                            // Source 0 marks a fresh purchase; replays use 1 or 2.
                            purchaseListener.onSuccess(transactionId, sku, returnPayload,
                                    info.getOriginalJson(), info.getSignature(), 0);

                        } else if (result.getResponse() == 7) {
                            // item already owned: deliver the pending purchase for this sku instead
                            retryPurchases(sku, new PurchaseListener() {

                                // Passes replayed purchases through unchanged; because a SKU
                                // filter is set, they arrive with source 2.
                                @Override
                                public void onSuccess(String transactionId, String sku, String payload,
                                                      String data, String signature, int source) {
                                    purchaseListener.onSuccess(transactionId, sku, payload, data, signature, source);
                                }

                                @Override
                                public void onError(BillingError error) {
                                    purchaseListener.onError(error);
                                }

                            });

                        } else {
                            // Any other failure goes to the caller as is.
                            purchaseListener.onError(result.toBillingError());
                        }
                    }
                },
                developerPayload
        );
    }

    @Override
    public void consumePurchase(final String transactionId) {
        // Purchases from this session are checked first, then purchases found by the last retry
        // query.
        Purchase purchase = purchases.get(transactionId);

        if (purchase == null) {
            if (pendingPurchases != null) {
                for (Purchase pendingPurchase : pendingPurchases) {
                    // The loop does not stop at a match, so if two pending purchases carry the
                    // same id, the last one wins.
                    if (transactionId.equals(BillingUtil.extractTransactionIdFromPayload(
                            pendingPurchase.getDeveloperPayload()))) {
                        purchase = pendingPurchase;
                    }
                }
            }
        }

        if (purchase == null) {
            // An unknown id is only logged, with no callback to the caller.
            Logger.w("Consume failed. Can not find purchase for transaction id " + transactionId);
            return;
        }

        // The outcome is only logged; nothing is removed from purchases or pendingPurchases.
        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result != null && result.isSuccess()) {
                    Logger.purchaseLog("Consumed purchase[" + purchase + "] transactionId[" + transactionId + "]");
                }
            }
        });
    }

    @Override
    public void retryPurchases(PurchaseListener listener) {
        // A null filter replays every purchase, with source 1.
        retryPurchases(null, listener);
    }

    private void retryPurchases(final String filterSku, final PurchaseListener listener) {
        iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // The failure goes to the listener; an empty inventory below produces no callback
                // at all.
                if (result.isFailure()) {
                    Logger.w("Retry purchases failed. " + result);
                    listener.onError(result.toBillingError());
                    return;
                }

                // Each query replaces the list, so consumePurchase matches against the latest
                // inventory.
                pendingPurchases = inventory.getAllPurchases();
                if (pendingPurchases == null || pendingPurchases.isEmpty()) {
                    Logger.d("There is not any unfinished transaction.");
                    return;
                }

                for (Purchase purchase : pendingPurchases) {
                    // With a filter, only purchases for that SKU are delivered.
                    if (filterSku != null && !filterSku.equals(purchase.getSku())) {
                        continue;
                    }
                    String payload = purchase.getDeveloperPayload();
                    String originalPayload = BillingUtil.extractOriginalPayload(payload);
                    // The same id that consumePurchase later matches against.
                    String transactionId = BillingUtil.extractTransactionIdFromPayload(payload);
                    Logger.d("pending transaction id " + transactionId);

                    // source: 1 for a plain retry, 2 when retrying after an already-owned purchase
                    listener.onSuccess(
                            transactionId,
                            purchase.getSku(),
                            originalPayload,
                            purchase.getOriginalJson(),
                            purchase.getSignature(),
                            filterSku == null ? 1 : 2);
                }
            }

        });
    }

    @Override
    public String getMarketUserId() {
        // This provider supplies no market user id.
        return null;
    }

}
