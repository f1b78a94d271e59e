package com.manager.smart.license.datatypes;

import android.support.annotation.Keep;

import com.sylalor.commons.inapppurchase.billing.c.VerifiedPurchase;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductId;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductType;
import com.sylalor.commons.validator.Validatable;
import com.sylalor.commons.validator.constraints.Required;

import java.util.Date;

/**
 * Payload of a signed licence the server issued for a store purchase ("@type": "LicensePurchased"),
 * read into fields by name; expiryTime is in epoch milliseconds, purchaseData is the store's
 * purchase the server verified.
 */
@Validatable
@Keep
public class LicensePurchasedImpl implements VerifiedPurchase {

    @Required
    public String productId;

    @Required
    public ProductType productType;

    @Required
    public String productCategory;

    @Required
    public String licenseeId;

    /**
     * Not required, so a payload without it leaves 0 and the expiry becomes epoch zero.
     */
    public long expiryTime;

    @Required
    public InAppPurchaseData purchaseData;

    @Override
    public ProductId getProductId() {
        // Built from the type and the id on each call; both are required fields.
        return new ProductId(productType, productId);
    }

    @Override
    public ProductType getProductType() {
        return productType;
    }

    @Override
    public String getProductCategory() {
        return productCategory;
    }

    @Override
    public String getLicenseeId() {
        return licenseeId;
    }

    @Override
    public Date getExpiryTime() {
        // A new Date on each call, so a caller changing it does not change the field.
        return new Date(expiryTime);
    }

    @Override
    public InAppPurchaseData getVerifiedPurchaseData() {
        return purchaseData;
    }
}
