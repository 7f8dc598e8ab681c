package net.renroria.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the RSA signature that Play attaches to each purchase's JSON against the app's base64
 * X.509 public key.
 */
public class BillingSecurity {

    public static final String KEY_FACTORY_ALGORITHM = "RSA";
    public static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies that the data was signed with the given signature. The data is in JSON format
     * and signed with a private key.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData      the signed JSON string (signed, not encrypted).
     * @param signature       the signature for the data, signed with the private key.
     * @return true if the data and signature match
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null or empty input returns false without any key work. processPurchases and
        // retryPurchases then skip that purchase.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Logger.e("Purchase verification failed: Missing data.");
            return false;
        }

        // The key is decoded again on every call. It is null when the text is not valid base64 or
        // not an X.509 RSA key.
        PublicKey key = generatePublicKey(base64PublicKey);

        if (key == null) {
            return false;
        }

        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // below reports it as a failure.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            String message = "Purchase verification failed: GeneratePublicKey failed." + " Exception:" + e.toString();
            Logger.e(message);
            return null;
        }
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey  public key to verify with
     * @param signedData signed data
     * @param signature  base64-encoded signature
     * @return true if the data and signature match
     */
    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;

        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.e("Purchase verification failed: Base64 decoding failed. Exception:" + e.toString());
            return false;
        }

        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());

            if (!sig.verify(signatureBytes)) {
                Logger.e("Purchase verification failed: Signature verification failed.");
                return false;
            }

            return true;
        } catch (Exception e) {
            Logger.e("Purchase verification failed: Signature verification failed. Exception:" + e.toString());
        }

        // This line is reached only after an exception was caught.
        return false;
    }
}
