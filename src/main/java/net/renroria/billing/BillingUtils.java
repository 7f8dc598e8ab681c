package net.renroria.billing;

import java.util.UUID;

public class BillingUtils {
    /**
     * A new unique id for each purchase; it travels as the purchase's obfuscated profile id.
     */
    public static String generateTransactionId() {
        return UUID.randomUUID().toString();
    }
}
