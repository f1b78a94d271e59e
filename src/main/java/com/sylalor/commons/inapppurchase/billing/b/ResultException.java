/*
 * Exception built from a ResponseCode: the code and message go to the base class, and the enum
 * constant itself is kept.
 */
package com.sylalor.commons.inapppurchase.billing.b;

import com.sylalor.commons.inapppurchase.billing.service.InAppBilling.ResponseCode;

public class ResultException extends BillingResponseException {
    /**
     * Kept so callers can switch on the enum constant instead of the raw integer code.
     */
    public final ResponseCode result;
    public ResultException(ResponseCode result) {
        super(result.code, result.message);
        this.result = result;
    }
}
