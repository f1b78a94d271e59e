/*
 * Checked exception for failed verification, optionally wrapping the underlying cause.
 */
package com.sylalor.commons.inapppurchase.billing.c;

public class VerificationException extends Exception {
    public VerificationException() {
    }
    public VerificationException(Throwable cause) {
        super(cause);
    }
}
