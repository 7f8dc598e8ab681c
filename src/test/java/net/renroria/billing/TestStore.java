package net.renroria.billing;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The billing service's part in the tests: the app's key pair, and purchases signed as the service signs them. */
public final class TestStore {
    public static final KeyPair KEYS = generateKeys();
    public static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    private TestStore() {}

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KEYS.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /** A purchase of the product in the given state, signed by the store's key unless signed is false. */
    public static Purchase purchase(String productId, int state, String transactionId, boolean signed) throws Exception {
        String json = new JSONObject().put("productIds", new JSONArray().put(productId)).put("purchaseState", state)
                .put("purchaseToken", "token-" + transactionId).put("obfuscatedProfileId", transactionId).toString();
        return new Purchase(json, signed ? sign(json) : sign(json + " "));
    }
}
