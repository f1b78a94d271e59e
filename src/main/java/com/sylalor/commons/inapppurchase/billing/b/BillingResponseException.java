/*
 * Base for billing exceptions that pair a message with a numeric response code.
 */
package com.sylalor.commons.inapppurchase.billing.b;

abstract class BillingResponseException extends BillingException {
    public final int code;
    BillingResponseException(int code, String message) {
        super(message);
        this.code = code;
    }
}
