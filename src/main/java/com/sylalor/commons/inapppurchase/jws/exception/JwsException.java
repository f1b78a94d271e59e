/*
 * Signals a malformed or unsupported JWS; its message holds the offending token or algorithm.
 */
package com.sylalor.commons.inapppurchase.jws.exception;

public class JwsException extends Exception {
    public JwsException() {
    }

    public JwsException(String message) {
        super(message);
    }
}
