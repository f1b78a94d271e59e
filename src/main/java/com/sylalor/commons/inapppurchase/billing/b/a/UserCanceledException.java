/*
 * ResultException subclass that takes no arguments and is bound to the user-canceled ResponseCode.
 */
package com.sylalor.commons.inapppurchase.billing.b.a;

import com.sylalor.commons.inapppurchase.billing.service.InAppBilling.ResponseCode;
import com.sylalor.commons.inapppurchase.billing.b.ResultException;

/**
 * Represents a <code>RESULT_USER_CANCELED</code> {@link ResultException}
 */
public class UserCanceledException extends ResultException {

    /**
     * The code and message are read from that enum constant, so this case can be caught by type.
     */
    public UserCanceledException() {
        super(ResponseCode.BILLING_RESPONSE_RESULT_USER_CANCELED);
    }
}
