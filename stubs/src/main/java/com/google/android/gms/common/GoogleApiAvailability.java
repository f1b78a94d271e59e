/*
 * STAND-IN for Google Play services' GoogleApiAvailability (play-services-base, not on Maven
 * Central). Play services are not part of this build: every check reports SERVICE_MISSING, so the
 * code that needs them (remote config) keeps its local defaults.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
