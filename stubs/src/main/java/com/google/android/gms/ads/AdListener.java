/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads, not on Maven Central): only the
 * members this project calls. No ad network is part of this build, so no ad is ever loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
