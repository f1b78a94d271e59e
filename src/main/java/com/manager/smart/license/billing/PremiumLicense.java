package com.manager.smart.license.billing;

import com.sylalor.commons.inapppurchase.billing.c.Marker;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductId;

/**
 * Marker di licenza premium con prodotto annuale.
 */
public interface PremiumLicense extends Marker {
    /**
     * Gives the product id for the yearly premium product.
     */
    public ProductId getPremiumBasicYearly();
}
