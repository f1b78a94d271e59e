/*
 * ResultException subclass that takes no arguments and stands for the generic error ResponseCode.
 */
package com.sylalor.commons.inapppurchase.billing.b.a;

import com.sylalor.commons.inapppurchase.billing.service.InAppBilling.ResponseCode;
import com.sylalor.commons.inapppurchase.billing.b.ResultException;

public class ErrorResultException extends ResultException {
    /**
     * The code and message both come from that single enum constant.
     */
    public ErrorResultException() {
        super(ResponseCode.BILLING_RESPONSE_RESULT_ERROR);
    }
}
