package com.manager.smart.license.datatypes;

import android.support.annotation.Keep;

import com.manager.smart.license.billing.PremiumLicense;
import com.sylalor.commons.inapppurchase.billing.b.PurchaseException;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductId;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductType;

/**
 * The licence server's product list ("listProducts"), read into fields by name:
 * {@code {"premiumBasicYearly": "<sku>"}}. Store product ids have the form
 * {@code <category>.<variation>} (e.g. {@code premium_basic.yearly}); the category names the
 * licence the product grants.
 */
@Keep
public class ProductCatalogImpl implements PremiumLicense {

    /** Category of the premium licence (no ads, night mode). */
    public static final String CATEGORY_PREMIUM_BASIC = "premium_basic";

    /** Store id of the yearly premium subscription; null when the server offers none. */
    public String premiumBasicYearly;

    @Override
    public ProductId getPremiumBasicYearly() {
        if (premiumBasicYearly == null) {
            return null;
        }
        // The yearly product is always a subscription.
        return new ProductId(ProductType.SUBSCRIPTION, premiumBasicYearly);
    }

    /**
     * The category part of a product id ({@code <category>.<variation>}).
     *
     * @throws PurchaseException for an id without a category or a variation
     */
    public static String getProductCategoryStatic(String productId) throws PurchaseException {
        if (productId == null) {
            throw new PurchaseException("product id: null");
        }
        int dot = productId.indexOf('.');
        // This rejects a missing dot (-1), a leading dot (0) and a trailing dot. For example,
        // "premium_basic.yearly" gives "premium_basic", while "premium", ".yearly" and
        // "premium_basic." throw.
        if (dot <= 0 || dot == productId.length() - 1) {
            throw new PurchaseException("malformed product id: " + productId);
        }
        // Only the first dot counts, so "a.b.c" gives "a".
        return productId.substring(0, dot);
    }
}
