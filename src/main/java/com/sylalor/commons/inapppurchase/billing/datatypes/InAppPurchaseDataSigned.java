/*
 * Mutable holder for one purchase entry: an item string, the raw purchase data and the signature
 * that goes with it.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import android.support.annotation.Keep;

import com.sylalor.commons.inapppurchase.billing.c.BillingService;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;

@Keep
public class InAppPurchaseDataSigned {

    public String item;
    public String purchaseData;
    public String signature;

    /**
     * Do not trust unverified data
     */
    public InAppPurchaseData getUnverifiedPurchaseData(BillingService service)
            throws BillingServiceException {
        // Parses purchaseData through the given service without looking at signature, so the
        // result has not been verified.
        return service.parsePurchaseData(purchaseData);
    }

}
