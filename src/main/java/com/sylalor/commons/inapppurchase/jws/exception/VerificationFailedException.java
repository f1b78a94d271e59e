/*
 * Carries no message or cause, so only its type identifies the failure.
 */
package com.sylalor.commons.inapppurchase.jws.exception;

public class VerificationFailedException extends Exception {
    public VerificationFailedException() {
    }
}
