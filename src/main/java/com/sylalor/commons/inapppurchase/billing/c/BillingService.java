package com.sylalor.commons.inapppurchase.billing.c;

import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuDetail;

/**
 * Parses and verifies purchase data strings; every method reports failure through
 * BillingServiceException.
 */
public interface BillingService {

    LicenseInfo verifyLicense(String purchaseData) throws BillingServiceException;
    VerifiedPurchase verifyPurchase(String purchaseData) throws BillingServiceException;
    InAppPurchaseData parsePurchaseData(String purchaseDataString) throws BillingServiceException;
    SkuDetail getSkuDetail(String productType) throws BillingServiceException;

}
