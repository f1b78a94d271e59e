/*
 * Checked exception through which BillingService methods report failure, with an optional message
 * or cause.
 */
package com.sylalor.commons.inapppurchase.billing.c;

public class BillingServiceException extends Exception {
    public BillingServiceException() {
    }

    public BillingServiceException(String message) {
        super(message);
    }

    public BillingServiceException(Throwable e) {
        super(e);
    }
}
