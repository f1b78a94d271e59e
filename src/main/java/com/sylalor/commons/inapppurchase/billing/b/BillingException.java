/*
 * Checked exception that carries either a text message or a wrapped cause.
 */
package com.sylalor.commons.inapppurchase.billing.b;

public class BillingException extends Exception {

    public BillingException(String message) {
        super(message);
    }

    public BillingException(Throwable e) {
        super(e);
    }
}
