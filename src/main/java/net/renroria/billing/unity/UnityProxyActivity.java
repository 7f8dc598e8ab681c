/*
 * Hosts a purchase flow for Unity callers. It reads the sku and developerPayload extras, asks
 * BillingProxy to start the purchase with itself as the activity, then passes the activity result
 * back to the proxy and finishes. Other code can close it by broadcasting ACTION_FINISH. If it is
 * destroyed without ever getting an activity result, it may report a purchase failure through the
 * proxy.
 */
package net.renroria.billing.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import net.renroria.billing.BillingError;
import net.renroria.billing.BillingProxy;
import net.renroria.billing.Logger;

public class UnityProxyActivity extends Activity {

    /**
     * Broadcast action that makes a running instance finish.
     */
    public static final String ACTION_FINISH = "net.renroria.billing.ACTION_FINISH";

    /**
     * Set only when an activity result arrives; onDestroy uses it to tell whether the flow ended
     * without one.
     */
    private boolean onActivityResultCalled;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Kept so onDestroy can name the SKU in a failure report.
     */
    private String sku;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onActivityResultCalled = false;

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips finish if the activity is already finishing.
                if (!isFinishing()) {
                    UnityProxyActivity.this.finish();
                }
            }

        };
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH));

        Intent intent = getIntent();
        sku = intent.getStringExtra("sku");
        String developerPayload = intent.getStringExtra("developerPayload");

        BillingProxy billingProxy = BillingProxy.getInstance();
        if (billingProxy == null) {
            Logger.purchaseLog("Finishing UnityProxyActivity because billing proxy is null.");
            // Closes without launching; onDestroy then finds no proxy and reports nothing.
            finish();
        } else {
            billingProxy.startPurchaseFlow(this, sku, developerPayload);
            Logger.purchaseLog("UnityProxyActivity created.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResultCalled = true;
        Logger.purchaseLog("UnityProxyActivity onActivityResult");
        BillingProxy billingProxy = BillingProxy.getInstance();
        // The proxy decides whether the result is a billing result; otherwise the default handling
        // runs.
        boolean resultHandled = billingProxy.onActivityResult(requestCode, resultCode, data);
        if (!resultHandled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        Logger.d("Finishing UnityProxyActivity...");
        // Finishes whether or not the result was handled.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        // A failure is reported only when no result arrived, the proxy exists, it uses Google Play
        // billing and auto retry has not been called.
        if (!onActivityResultCalled) {
            BillingProxy billingProxy = BillingProxy.getInstance();
            if (billingProxy != null
                    && billingProxy.isGooglePlayBilling()
                    && !billingProxy.isAutoRetryCalled()) {
                BillingError error = BillingError.internalError(
                        1000,
                        "onActivity result is not called.");
                billingProxy.callPurchaseFail(error.getErrorCode(), error.getMessage(), sku, false);
            }
        }
        Logger.purchaseLog("UnityProxyActivity destroyed.");
    }
}
