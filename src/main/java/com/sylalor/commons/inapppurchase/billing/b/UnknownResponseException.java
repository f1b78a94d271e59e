/*
 * Response exception built from a bare integer code, which is also appended to the message text.
 */
package com.sylalor.commons.inapppurchase.billing.b;

public class UnknownResponseException extends BillingResponseException {

    public UnknownResponseException(int code) {
        super(code, "Google Play Store Billing Response Code: " + code);
    }
}
