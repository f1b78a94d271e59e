/*
 * Turns signed JWS tokens into parsed purchase records. The signature is checked first through the
 * SignatureVerifier, and only the payload it returns is handed to BillingDataParser. decodeItem
 * parses a license and decodeDetail a purchase, and both return a PurchaseInfo that pairs the
 * original signed string with the parsed value. Every verifier failure, runtime errors included,
 * surfaces as one VerificationException.
 */
package com.sylalor.commons.inapppurchase.billing.service;

import com.sylalor.commons.inapppurchase.billing.datatypes.PurchaseInfo;
import com.sylalor.commons.inapppurchase.billing.parser.BillingDataParser;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.c.LicenseInfo;
import com.sylalor.commons.inapppurchase.billing.c.VerifiedPurchase;
import com.sylalor.commons.inapppurchase.billing.c.VerificationException;
import com.sylalor.commons.inapppurchase.jws.api.SignatureVerifier;

import java.security.SignatureException;

public class PurchaseDecoder {
    private final SignatureVerifier verifier;
    private final BillingDataParser parser;

    public PurchaseDecoder(SignatureVerifier verifier,
            BillingDataParser parser) {
        this.verifier = verifier;
        this.parser = parser;
    }

    /**
     * Parsing never sees unverified input: a failed check throws before parser.verifyLicense runs.
     */
    public PurchaseInfo decodeItem(String licenseTokenSigned) throws VerificationException,
            BillingServiceException {
        String licenseToken = verifyAndExtract(licenseTokenSigned);
        LicenseInfo licenseInfo = parser.verifyLicense(licenseToken);
        return new PurchaseInfo<LicenseInfo>(licenseTokenSigned, licenseInfo);
    }

    public PurchaseInfo<VerifiedPurchase> decodeDetail(String purchaseTokenSigned)
            throws VerificationException, BillingServiceException {
        String purchaseToken = verifyAndExtract(purchaseTokenSigned);
        VerifiedPurchase purchase = parser.verifyPurchase(purchaseToken);
        return new PurchaseInfo<VerifiedPurchase>(purchaseTokenSigned, purchase);
    }

    /**
     * Catches RuntimeException as well, so unchecked errors thrown by the verifier on malformed
     * input are reported as verification failures instead of escaping.
     */
    protected String verifyAndExtract(String licenseTokenSigned) throws VerificationException {
        try {
            return verifier.verify(licenseTokenSigned);
        } catch (SignatureException e) {
            throw new VerificationException(e);
        } catch (com.sylalor.commons.inapppurchase.jws.exception.VerificationFailedException e) {
            throw new VerificationException(e);
        } catch (com.sylalor.commons.inapppurchase.jws.exception.JwsException e) {
            throw new VerificationException(e);
        } catch (RuntimeException e) {
            throw new VerificationException(e);
        } catch (com.sylalor.commons.inapppurchase.jws.exception.CryptoException e) {
            throw new VerificationException(e);
        }
    }

    /**
     * Narrows a parsed license to the requested subtype and reports a mismatch as
     * BillingServiceException instead of ClassCastException.
     */
    protected <T extends LicenseInfo> T castTo(LicenseInfo licenseInfo, Class<T> clazz)
            throws BillingServiceException {
        try {
            return clazz.cast(licenseInfo);
        } catch (ClassCastException e) {
            throw new BillingServiceException(e);
        }
    }
}
