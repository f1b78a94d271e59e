/*
 * Routes every BillingService parse call, plus two extra parsers, into one abstract parseJson
 * along with the class to build. A subclass such as ValidatingLicenseParser decides how JSON
 * becomes that object and which failures become BillingServiceException. CouponLicenseClient uses
 * the package-private coupon parser, and LicenseRpcClient uses the error parser.
 */
package com.manager.smart.license.components;

import com.manager.smart.license.datatypes.LicenseByCoupon;
import com.manager.smart.license.datatypes.LicensePurchasedImpl;
import com.sylalor.commons.inapppurchase.billing.c.BillingService;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.c.LicenseInfo;
import com.sylalor.commons.inapppurchase.billing.c.VerifiedPurchase;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseAPIError;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuDetail;

abstract public class AbstractLicenseParser implements BillingService {

    /**
     * Must return an instance of type or throw, and each method below returns that result
     * unchanged.
     */
    abstract protected <T> T parseJson(String json, Class<T> type)
            throws BillingServiceException;

    @Override
    public SkuDetail getSkuDetail(String json) throws BillingServiceException {
        return parseJson(json, SkuDetail.class);
    }

    @Override
    public InAppPurchaseData parsePurchaseData(String json)
            throws BillingServiceException {
        return parseJson(json, InAppPurchaseData.class);
    }

    /**
     * This method only parses JSON into LicenseInfo and checks no signature.
     */
    @Override
    public LicenseInfo verifyLicense(String json)
            throws BillingServiceException {
        return parseJson(json, LicenseInfo.class);
    }

    @Override
    public VerifiedPurchase verifyPurchase(String json)
            throws BillingServiceException {
        // Parses into the concrete LicensePurchasedImpl so that the result can be returned as the
        // VerifiedPurchase interface.
        return parseJson(json, LicensePurchasedImpl.class);
    }

    LicenseByCoupon parseLicenseByCoupon(String json)
            throws BillingServiceException {
        return parseJson(json, LicenseByCoupon.class);
    }

    public LicenseAPIError parseApiError(String json)
            throws BillingServiceException {
        return parseJson(json, LicenseAPIError.class);
    }
}
