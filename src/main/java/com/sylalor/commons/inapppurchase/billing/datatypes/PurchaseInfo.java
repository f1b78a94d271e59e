package com.sylalor.commons.inapppurchase.billing.datatypes;

import com.sylalor.commons.inapppurchase.jws.api.SignatureVerifier;
import com.sylalor.commons.inapppurchase.billing.service.PurchaseDecoder;
import com.sylalor.commons.inapppurchase.billing.c.BillingService;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.c.LicenseInfo;
import com.sylalor.commons.inapppurchase.billing.c.VerificationException;

/**
 * Holds both verified data and license type of a single purchase item.
 */
public class PurchaseInfo<T extends LicenseInfo> {

    private final String data;
    private final T license;

    /**
     * Decodes the verified data and license information of a given single purchase item.
     */
    public static PurchaseInfo<?> fetch(SignatureVerifier verifier, BillingService service,
                                        String purchaseDataStr)
            throws BillingServiceException, VerificationException {
        // A new decoder is built on each call, so no state is kept between items.
        PurchaseDecoder decoder = new PurchaseDecoder(verifier, service);
        return decoder.decodeItem(purchaseDataStr);
    }

    /**
     * Both values are stored as given; neither is checked for null.
     */
    public PurchaseInfo(String data, T license) {
        this.data = data;
        this.license = license;
    }

    public String getData() {
        return data;
    }

    public T getLicense() {
        return license;
    }
}
