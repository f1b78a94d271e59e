/*
 * Turns a signed coupon-license string into a PurchaseInfo that pairs the string with its parsed
 * LicenseByCoupon. It uses the inherited verifyAndExtract and castTo of PurchaseDecoder and the
 * same parser it was given.
 */
package com.manager.smart.license.components;

import com.manager.smart.license.datatypes.LicenseByCoupon;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.c.VerificationException;
import com.sylalor.commons.inapppurchase.billing.datatypes.PurchaseInfo;
import com.sylalor.commons.inapppurchase.billing.service.PurchaseDecoder;
import com.sylalor.commons.inapppurchase.jws.api.SignatureVerifier;

public class CouponLicenseClient extends PurchaseDecoder {

    /**
     * This is the same object passed to the superclass, kept typed as AbstractLicenseParser so
     * that the package-private parseLicenseByCoupon can be reached.
     */
    private final AbstractLicenseParser api;

    public CouponLicenseClient(SignatureVerifier verifier,
            AbstractLicenseParser licenseParser) {
        super(verifier, licenseParser);
        this.api = licenseParser;
    }

    public PurchaseInfo<LicenseByCoupon> exchangeCouponForLicense(
            String signedCouponLicense) throws VerificationException,
            BillingServiceException {

        String couponLicenseJson = verifyAndExtract(signedCouponLicense);

        LicenseByCoupon couponLicense = castTo(
                api.parseLicenseByCoupon(couponLicenseJson),
                LicenseByCoupon.class);

        // The signed input is stored next to the parsed license, not the JSON extracted from it.
        return new PurchaseInfo<LicenseByCoupon>(signedCouponLicense,
                couponLicense);
    }
}
