/*
 * Checked exception thrown by PaymentState.fromCode when a numeric code matches no known payment
 * state.
 */
package com.sylalor.commons.inapppurchase.billing.b;

public class PaymentStateException extends Exception {
    public PaymentStateException() {
    }

    public PaymentStateException(String message) {
        super(message);
    }

    public PaymentStateException(Throwable cause) {
        super(cause);
    }
}
