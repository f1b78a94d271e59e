/*
 * Checked exception for purchase failures, created with or without a message.
 */
package com.sylalor.commons.inapppurchase.billing.b;

public class PurchaseException extends Exception {
    public PurchaseException() {
    }

    public PurchaseException(String message) {
        super(message);
    }
}
