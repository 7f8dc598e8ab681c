package net.renroria.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper implements PurchasesUpdatedListener {

    public interface InitializeListener {
        void onSuccess();

        void onError(BillingError billingError);
    }

    public interface QueryProductDetailsListener {
        void onSuccess(List<Product> products);

        void onError(BillingError billingError);
    }

    public interface PurchaseListener {
        void onPurchaseSuccess(List<Purchase> purchases, PurchaseType purchaseType);

        void onPurchaseError(BillingError billingError, String activeProductId, PurchaseType purchaseType);
    }

    /**
     * DEFAULT marks results of the normal purchase flow, RETRY a retryPurchases call with no
     * filter, and AUTO_RETRY the filtered retry started by ITEM_ALREADY_OWNED; getType exposes
     * them as 0, 1 and 2.
     */
    public enum PurchaseType {
        DEFAULT(0),
        RETRY(1),
        AUTO_RETRY(2);

        private final int type;

        PurchaseType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Set only after launchBillingFlow returns OK and cleared after a listener callback, so
     * updates with no launch in progress report null.
     */
    private String activeProductId;
    private String publicKey;
    private BillingClient billingClient;
    private PurchaseListener purchaseListener;

    /**
     * Replaced as a whole on each successful product query, so only products from the latest query
     * can be purchased.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private Map<String, Purchase> purchasesMap = new HashMap<>();
    /**
     * Holds the owned purchases from the latest successful retry query; consumePurchase searches
     * it when purchasesMap has no match.
     */
    private List<Purchase> consumablePurchases;
    private QueryPurchasesParams queryPurchasesParams;

    /**
     * Reset by initialize, so each initialize allows up to MAX_RECONNECT_COUNT automatic
     * reconnects.
     */
    private int reconnectCount = 0;

    private final int MAX_RECONNECT_COUNT = 3;

    public BillingHelper(String publicKey, PurchaseListener purchasesListener) {
        this.publicKey = publicKey;
        this.purchaseListener = purchasesListener;

        queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
    }

    public void initialize(Context context, final InitializeListener initializeListener) {
        Logger.d("Initialize Billing Client started.");
        // Each call builds a new client. Pending one-time purchases are enabled, which is why
        // processPurchases must handle the PENDING state.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build())
                .build();

        reconnectCount = 0;

        // When the client is already ready this returns without calling initializeListener.
        if (billingClient.isReady()) {
            return;
        }

        startConnection(initializeListener);
    }

    private void startConnection(final InitializeListener initializeListener) {
        if (billingClient == null) {
            String errorMessage = "Starting connection for BillingClient failed. billingClient is null.";
            Logger.i(errorMessage);
            BillingError billingError = BillingError.unknownError(errorMessage);
            if (initializeListener != null) {
                initializeListener.onError(billingError);
            }
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Checked again because this callback runs later and reads the field as it is
                // then.
                if (billingClient == null) {
                    String errorMessage = "Starting connection for BillingClient failed. billingClient is null.";
                    Logger.i(errorMessage);
                    BillingError billingError = BillingError.unknownError(errorMessage);
                    if (initializeListener != null) {
                        initializeListener.onError(billingError);
                    }
                    return;
                }

                final int responseCode = billingResult.getResponseCode();

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.i("Billing service connected.");

                    if (initializeListener != null) {
                        initializeListener.onSuccess();
                    }
                } else {
                    Logger.w("Starting connection for BillingClient failed. %s", billingResult.getDebugMessage());

                    if (initializeListener != null) {
                        initializeListener.onError(BillingError.errorFromBillingResult(billingResult));
                    }
                }
            }

            // Reconnects pass a null listener, so the caller's InitializeListener hears only about
            // the first setup result. With MAX_RECONNECT_COUNT 3, the fourth disconnect is only
            // logged.
            @Override
            public void onBillingServiceDisconnected() {
                Logger.i("Disconnected.");

                if (reconnectCount < MAX_RECONNECT_COUNT) {
                    Logger.i("Trying to reconnect billing service.");
                    reconnectCount++;
                    startConnection(null);
                }

            }
        });

    }

    /**
     * Set the purchase listener to get callbacks about purchase updates.
     *
     * @param purchaseListener PurchaseListener
     */
    @SuppressWarnings("unused")
    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }


    public void endConnection() {
        // Ending is skipped when the client was never created or is not ready.
        if (billingClient != null && (billingClient.isReady())) {
            billingClient.endConnection();
        }
    }

    /**
     * Every id is queried as an INAPP product. If initialize has not run, the call on a null
     * client throws and the catch reports it as an unknown error.
     */
    public void queryProductDetails(List<String> productIds, final QueryProductDetailsListener queryProductDetailsListener) {
        Logger.d("Fetch products started.");

        List<QueryProductDetailsParams.Product> queryProductList = new ArrayList<>();

        for (String productId : productIds) {
            queryProductList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(queryProductList).build();

        try {
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    if (billingClient == null) {
                        queryProductDetailsListener.onError(BillingError.unknownError("Fetch products failed. billingClient is null."));
                        return;
                    }

                    final int responseCode = billingResult.getResponseCode();

                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        queryProductDetailsListener.onError(BillingError.errorFromBillingResult(billingResult));
                        return;
                    }

                    // Ids the store does not return are simply absent, so the list can be shorter
                    // than productIds.
                    List<Product> products = new ArrayList<>(productIds.size());

                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                    // A fresh map replaces the old one instead of merging into it.
                    productDetailsMap = new HashMap<>();

                    for (ProductDetails productDetails : productDetailsList) {
                        products.add(Product.productFromProductDetails(productDetails));
                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                    }

                    Logger.d("Products fetched successfully.");
                    queryProductDetailsListener.onSuccess(products);
                }
            });

        } catch (Exception e) {
            String errorMessage = "Fetch products failed. Exception: " + e.getMessage();
            Logger.e(errorMessage);
            queryProductDetailsListener.onError(BillingError.unknownError(errorMessage));
        }
    }


    public void purchase(Context context, String productId, String userData) {
        String transactionID = BillingUtils.generateTransactionId();
        Logger.i("Purchase started. %s - %s", productId, userData);

        ProductDetails productDetails = productDetailsMap.get(productId);

        // The product must come from an earlier successful queryProductDetails; otherwise the
        // listener gets an error carrying this productId.
        if (productDetails == null) {
            invokeOnPurchaseError(BillingError.unknownError("Purchase failed. productDetails not found."), productId, PurchaseType.DEFAULT);
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Arrays.asList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );


        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(userData)
                .setObfuscatedProfileId(transactionID)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow((Activity) context, billingFlowParams);

        // OK only means the billing screen opened; the outcome comes later through
        // onPurchasesUpdated, which reads activeProductId.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            activeProductId = productId;
        } else {
            invokeOnPurchaseError(BillingError.errorFromBillingResult(billingResult), productId, PurchaseType.DEFAULT);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Logger.i("OnPurchaseUpdated is triggered.");

        if (billingResult == null) {
            invokeOnPurchaseError(BillingError.unknownError("Purchase failed. billingResult is null."), activeProductId, PurchaseType.DEFAULT);
            return;
        }

        final int responseCode = billingResult.getResponseCode();

        // Only OK and ITEM_ALREADY_OWNED get special handling; cancellations and other codes
        // become errors for the active product.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                processPurchases(purchases);
                break;
            // The product is already owned, so owned purchases are re-queried filtered by this
            // product and reported as AUTO_RETRY.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Logger.i("Purchase failed. Item already owned.");
                retryPurchases(activeProductId);
                break;
            default:
                invokeOnPurchaseError(BillingError.errorFromBillingResult(billingResult), activeProductId, PurchaseType.DEFAULT);
        }
    }

    /**
     * activeProductId is cleared only when a listener exists; with no listener it keeps its value.
     */
    private void invokeOnPurchaseSuccess(List<Purchase> purchases, PurchaseType purchaseType) {
        if (purchaseListener != null) {
            purchaseListener.onPurchaseSuccess(purchases, purchaseType);
            activeProductId = null;
        }
    }

    /**
     * The parameter shadows the field: the listener receives the passed id, then the field itself
     * is cleared.
     */
    private void invokeOnPurchaseError(BillingError billingError, String activeProductId, PurchaseType purchaseType) {
        if (purchaseListener != null) {
            purchaseListener.onPurchaseError(billingError, activeProductId, purchaseType);
            this.activeProductId = null;
        }
    }

    /**
     * Unverified purchases are skipped silently, each PENDING purchase sends its own
     * PURCHASE_PENDING error, and PURCHASED ones are stored and collected. For example, [A
     * pending, B purchased] gives a pending error for A, which clears activeProductId, then
     * success with [B].
     */
    private void processPurchases(List<Purchase> purchases) {
        Logger.i("Processing purchases. Purchase count: %d", purchases == null ? 0 : purchases.size());

        if (purchases == null || purchases.isEmpty()) {
            invokeOnPurchaseError(BillingError.unknownError("Purchase failed. purchases is null or empty."), activeProductId, PurchaseType.DEFAULT);
            return;
        }

        boolean isPending = false;

        List<Purchase> validPurchases = new ArrayList<>();

        for (Purchase purchase : purchases) {
            if (!isValidPurchase(purchase)) continue;

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                BillingError billingError = new BillingError(BillingError.ErrorCode.PURCHASE_PENDING, BillingError.createErrorMessage(0, "Purchase pending."));
                invokeOnPurchaseError(billingError, activeProductId, PurchaseType.DEFAULT);
                isPending = true;
                continue;
            }

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The same id that purchase() generated, so consumePurchase can find this purchase
                // again by it.
                String transactionId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                purchasesMap.put(transactionId, purchase);
                validPurchases.add(purchase);
            }
        }

        // With only pending purchases the pending errors were already sent, so no second error
        // follows.
        if (validPurchases.isEmpty()) {
            if (!isPending) {
                invokeOnPurchaseError(BillingError.unknownError("Purchase failed. purchases is null or empty."), activeProductId, PurchaseType.DEFAULT);
            }
            return;
        }

        invokeOnPurchaseSuccess(validPurchases, PurchaseType.DEFAULT);
    }

    /**
     * Delegates to BillingSecurity with the stored public key, the purchase's original JSON and
     * its signature.
     */
    private boolean isValidPurchase(Purchase purchase) {
        return BillingSecurity.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature());
    }

    public void consumePurchase(final String transactionId) {
        Purchase purchase = purchasesMap.get(transactionId);

        if (purchase == null) {
            if (consumablePurchases != null) {
                for (Purchase consumablePurchase : consumablePurchases) {
                    if (transactionId.equals(consumablePurchase.getAccountIdentifiers().getObfuscatedProfileId())) {
                        purchase = consumablePurchase;
                        break;
                    }
                }
            }
        }

        if (purchase == null) {
            Logger.w("Consume failed. Can not find purchase for transaction id %s", transactionId);
            return;
        }

        final Purchase finalPurchase = purchase;

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // Neither success nor failure reaches the PurchaseListener: failure returns quietly and
        // success is only logged.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                Logger.i("Purchase consumed. transactionId:%s, purchaseInfo:%s", transactionId, finalPurchase.getOriginalJson());
            }
        });
    }

    /**
     * With no product filter, results are reported as RETRY.
     */
    public void retryPurchases() {
        retryPurchases(null);
    }

    private void retryPurchases(final String productIdFilter) {
        Logger.i("Retry purchases started. Product id filter:%s", (productIdFilter != null) ? productIdFilter : "null");
        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // A non-null filter comes only from the ITEM_ALREADY_OWNED path, hence AUTO_RETRY.
                PurchaseType purchaseType = productIdFilter == null ? PurchaseType.RETRY : PurchaseType.AUTO_RETRY;

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    invokeOnPurchaseError(BillingError.unknownError("Retry purchases failed. billingResult is not OK."), productIdFilter, purchaseType);
                    return;
                }

                // Stored before the empty check so consumePurchase can find purchases that arrived
                // through a retry.
                consumablePurchases = purchases;

                if (consumablePurchases == null || consumablePurchases.isEmpty()) {
                    invokeOnPurchaseError(BillingError.unknownError("Retry purchases failed. There is not any unfinished transaction."), productIdFilter, purchaseType);
                    return;
                }

                List<Purchase> pendingPurchases = new ArrayList<>();

                for (Purchase purchase : consumablePurchases) {
                    if (!isValidPurchase(purchase)) continue;

                    // Only the first product id of each purchase is compared. The first verified
                    // match is reported alone, whatever its state; for example, with filter gems
                    // and owned [x, gems], success carries only gems.
                    if (productIdFilter != null && purchase.getProducts().get(0).equals(productIdFilter)) {
                        Logger.i("Auto Retrying purchase. Pending transaction id:%s", purchase.getAccountIdentifiers().getObfuscatedProfileId());
                        invokeOnPurchaseSuccess(Arrays.asList(purchase), purchaseType);
                        return;
                    }

                    // Without a match, even a filtered retry falls through to every verified
                    // PURCHASED purchase, still reported as AUTO_RETRY.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        pendingPurchases.add(purchase);
                    }
                }

                // Reached when every purchase failed verification or none is PURCHASED.
                if (pendingPurchases.isEmpty()) {
                    invokeOnPurchaseError(BillingError.unknownError("Retry purchases failed. There is not any unfinished transaction."), productIdFilter, purchaseType);
                    return;
                }

                Logger.i("Retrying purchases. Pending purchase count:%d", pendingPurchases.size());

                invokeOnPurchaseSuccess(pendingPurchases, purchaseType);
            }
        });
    }

}
