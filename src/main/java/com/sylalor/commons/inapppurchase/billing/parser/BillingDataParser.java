package com.sylalor.commons.inapppurchase.billing.parser;

import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.c.LicenseInfo;
import com.sylalor.commons.inapppurchase.billing.c.VerifiedPurchase;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuDetail;

/**
 * Turns the JSON strings of the store and of the licence server into objects; every method reports
 * a string that cannot be read as BillingServiceException. The parsers implement it through
 * {@link com.sylalor.commons.inapppurchase.billing.c.BillingService}.
 */
public interface BillingDataParser {

    LicenseInfo verifyLicense(String purchaseData) throws BillingServiceException;

    VerifiedPurchase verifyPurchase(String purchaseData) throws BillingServiceException;

    /**
     * Only reads the JSON into fields; checking the signature is left to the licence server.
     */
    InAppPurchaseData parsePurchaseData(String purchaseDataString) throws BillingServiceException;

    /**
     * Reads the JSON of one product into a SkuDetail.
     */
    SkuDetail getSkuDetail(String json) throws BillingServiceException;
}
