/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads, not on Maven Central): only the
 * members this project calls. No ad network is part of this build, so no ad is ever loaded.
 */
package com.google.android.gms.ads;

public class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean hasVideoContent() {
        return false;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
