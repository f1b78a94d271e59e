/*
 * Carries an integer error code, which also appears in the message as "code N".
 */
package com.sylalor.commons.inapppurchase.billing.c;

public class ErrorCodeException extends Exception {
    final public int code;

    public ErrorCodeException(int errorCode) {
        super("code " + errorCode);
        code = errorCode;
    }

}
