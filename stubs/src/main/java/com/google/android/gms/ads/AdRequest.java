/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads, not on Maven Central): only the
 * members this project calls. No ad network is part of this build, so no ad is ever loaded.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
