/*
 * Checked exception for license failures, with an optional message or wrapped cause.
 */
package com.sylalor.commons.inapppurchase.billing.c;

public class LicenseException extends Exception {
    public LicenseException() {
    }

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(Throwable e) {
        super(e);
    }
}
