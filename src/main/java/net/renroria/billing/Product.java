/*
 * Copies a product's id, title, description and formatted price from the billing library's
 * ProductDetails into fixed public fields for Unity to read.
 */
package net.renroria.billing;

import com.android.billingclient.api.ProductDetails;

/**
 * What Unity shows of a product.
 */
public class Product {
    public final String productId;
    public final String title;
    public final String description;
    public final String price;

    private Product(String productId, String title, String description, String price) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    /**
     * The price is read from the one-time purchase offer, which fits products bought once rather
     * than subscriptions.
     */
    public static Product productFromProductDetails(ProductDetails productDetails) {
        return new Product(productDetails.getProductId(), productDetails.getTitle(), productDetails.getDescription(),
                productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
    }
}
