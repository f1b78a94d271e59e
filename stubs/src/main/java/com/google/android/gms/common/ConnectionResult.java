/*
 * STAND-IN for Google Play services' ConnectionResult (play-services-basement, not on Maven
 * Central): only the status codes this project reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
