/*
 * Checks that BillingSecurity.verifyPurchase accepts purchase JSON only with a signature that
 * TestStore's private key made over exactly that JSON. A signature over other bytes, altered data,
 * an undecodable or empty signature, and an undecodable or null public key must each give false
 * rather than throw.
 */
package net.renroria.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingSecurityTest {
    private static final String JSON = "{\"productIds\":[\"gems\"],\"purchaseState\":1}";

    @Test
    public void acceptsOnlyDataSignedWithTheKey() throws Exception {
        String signature = TestStore.sign(JSON);
        assertTrue(BillingSecurity.verifyPurchase(TestStore.PUBLIC_KEY, JSON, signature));

        assertFalse(BillingSecurity.verifyPurchase(TestStore.PUBLIC_KEY, JSON, TestStore.sign(JSON + " ")));
        // Changing purchaseState from 1 to 2 changes the signed bytes, so the signature made for
        // the original JSON must no longer match.
        assertFalse(BillingSecurity.verifyPurchase(TestStore.PUBLIC_KEY, JSON.replace("1}", "2}"), signature));
        assertFalse(BillingSecurity.verifyPurchase(TestStore.PUBLIC_KEY, JSON, "not*base64"));
        assertFalse(BillingSecurity.verifyPurchase("not*base64", JSON, signature));
        assertFalse(BillingSecurity.verifyPurchase(TestStore.PUBLIC_KEY, JSON, ""));
        assertFalse(BillingSecurity.verifyPurchase(null, JSON, signature));
    }
}
