/*
 * ResultException subclass that takes no arguments and is always tied to a single ResponseCode
 * constant.
 */
package com.sylalor.commons.inapppurchase.billing.b.a;

import com.sylalor.commons.inapppurchase.billing.service.InAppBilling.ResponseCode;
import com.sylalor.commons.inapppurchase.billing.b.ResultException;

/**
 * Represents a <code>RESULT_BILLING_UNAVAILABLE</code> {@link ResultException}
 */
public class BillingUnavailableException extends ResultException {
    /**
     * Code and message both come from the billing-unavailable constant, so this case can be caught
     * by type.
     */
    public BillingUnavailableException() {
        super(ResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
    }
}
