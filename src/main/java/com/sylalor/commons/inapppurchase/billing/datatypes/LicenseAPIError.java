/*
 * Plain holder pairing an integer error code with its message text.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import android.support.annotation.Keep;

@Keep
public class LicenseAPIError {
    public int code;
    public String message;
}
