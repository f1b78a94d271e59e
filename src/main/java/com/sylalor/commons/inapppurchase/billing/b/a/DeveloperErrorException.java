/*
 * ResultException subclass that takes no arguments and is fixed to the developer-error
 * ResponseCode.
 */
package com.sylalor.commons.inapppurchase.billing.b.a;

import com.sylalor.commons.inapppurchase.billing.service.InAppBilling.ResponseCode;
import com.sylalor.commons.inapppurchase.billing.b.ResultException;

/**
 * Represents a <code>RESULT_DEVELOPER_ERROR</code> {@link ResultException}
 */
public class DeveloperErrorException extends ResultException {

    /**
     * The code and message are read from that enum constant, so this case can be caught by type.
     */
    public DeveloperErrorException() {
        super(ResponseCode.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
    }
}
