package com.sylalor.commons.inapppurchase.billing.core;

import com.sylalor.commons.inapppurchase.billing.c.ErrorCodeException;

/**
 * Error answer of the licence server: the code of its JSON error body, or the HTTP status times
 * 100 when the body has none (e.g. 50300 for "503 Service Unavailable").
 */
public class BillingAPIException extends ErrorCodeException {

    /**
     * The code is kept as given; the caller decides whether it is a body code or a status times
     * 100.
     */
    public BillingAPIException(int code) {
        super(code);
    }
}
