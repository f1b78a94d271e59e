/*
 * Enum of payment states, each tied to a fixed numeric code from 0 to 2.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import android.support.annotation.Keep;

import com.sylalor.commons.inapppurchase.billing.b.PaymentStateException;

@Keep
public enum PaymentState {
    PAYMENT_PENDING(0),
    PAYMENT_RECEIVED(1),
    FREE_TRIAL(2);

    public final int code;

    PaymentState(int code) {
        this.code = code;
    }

    /**
     * Linear search over values(): for example, code 1 returns PAYMENT_RECEIVED, while code 3
     * matches nothing and throws PaymentStateException.
     */
    public static PaymentState fromCode(int code) throws PaymentStateException {
        for (PaymentState state : PaymentState.values()) {
            if (state.code == code) {
                return state;
            }
        }
        throw new PaymentStateException("PaymentState: unknown code " + code);
    }
}
