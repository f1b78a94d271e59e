package com.sylalor.commons.inapppurchase.billing.c;

import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;

/**
 * License info that also exposes the purchase data it was parsed and verified from.
 */
public interface VerifiedPurchase extends LicenseInfo {
    /**
     * @return parsed and verified purchase data
     */
    InAppPurchaseData getVerifiedPurchaseData();
}
