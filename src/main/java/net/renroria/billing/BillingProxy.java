package net.renroria.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import net.renroria.billing.unity.UnityProxyActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Bridge between Unity and the purchase screen. Unity creates it once with init, handing in its
 * game object and the BillingHelper it set up; UnityProxyActivity runs each purchase through it.
 * The proxy is BillingHelper's PurchaseListener: each outcome goes to Unity once, then the proxy
 * closes UnityProxyActivity with an ACTION_FINISH broadcast.
 */
public class BillingProxy implements BillingHelper.PurchaseListener {

    private static BillingProxy instance;

    private final String gameObjectName;
    private final BillingHelper billingHelper;
    private Activity activity;
    private boolean autoRetryCalled;

    private BillingProxy(String gameObjectName, BillingHelper billingHelper) {
        this.gameObjectName = gameObjectName;
        this.billingHelper = billingHelper;
        billingHelper.setPurchaseListener(this);
    }

    public static BillingProxy init(String gameObjectName, BillingHelper billingHelper) {
        instance = new BillingProxy(gameObjectName, billingHelper);
        return instance;
    }

    /**
     * Null until Unity has called init.
     */
    public static BillingProxy getInstance() {
        return instance;
    }

    public void startPurchaseFlow(Activity activity, String sku, String developerPayload) {
        this.activity = activity;
        autoRetryCalled = false;
        billingHelper.purchase(activity, sku, developerPayload);
    }

    /**
     * BillingHelper reports through onPurchasesUpdated, never through an activity result, so
     * nothing is handed on.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * False: purchases run through BillingHelper, not the older activity-result billing, so
     * UnityProxyActivity ending without an activity result is no failure; BillingHelper reports
     * the outcome.
     */
    public boolean isGooglePlayBilling() {
        return false;
    }

    /**
     * Whether the last outcome came from the retry that ITEM_ALREADY_OWNED started.
     */
    public boolean isAutoRetryCalled() {
        return autoRetryCalled;
    }

    @Override
    public void onPurchaseSuccess(List<Purchase> purchases, BillingHelper.PurchaseType purchaseType) {
        autoRetryCalled = purchaseType == BillingHelper.PurchaseType.AUTO_RETRY;
        for (Purchase purchase : purchases) {
            sendToUnity("OnPurchaseSuccess", "transactionId", purchase.getAccountIdentifiers().getObfuscatedProfileId(),
                    "sku", purchase.getProducts().get(0), "data", purchase.getOriginalJson(),
                    "signature", purchase.getSignature(), "purchaseType", purchaseType.getType());
        }
        finishActivity();
    }

    @Override
    public void onPurchaseError(BillingError billingError, String activeProductId, BillingHelper.PurchaseType purchaseType) {
        autoRetryCalled = purchaseType == BillingHelper.PurchaseType.AUTO_RETRY;
        callPurchaseFail(billingError.getErrorCode(), billingError.getMessage(), activeProductId, true);
    }

    public void callPurchaseFail(int errorCode, String message, String sku, boolean finishActivity) {
        sendToUnity("OnPurchaseFail", "errorCode", errorCode, "message", message, "sku", sku);
        if (finishActivity) {
            finishActivity();
        }
    }

    private void sendToUnity(String method, Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Logger.e("Purchase message failed: " + e.getMessage());
        }
        UnityPlayer.UnitySendMessage(gameObjectName, method, json.toString());
    }

    private void finishActivity() {
        if (activity != null) {
            activity.sendBroadcast(new Intent(UnityProxyActivity.ACTION_FINISH).setPackage(activity.getPackageName()));
        }
    }
}
