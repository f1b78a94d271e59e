/*
 * Signals that verification could not run, for example because the key is unusable.
 */
package com.sylalor.commons.inapppurchase.jws.exception;

public class CryptoException extends Exception {
    public CryptoException() {
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
