/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads, not on Maven Central): only the
 * members this project calls. No ad network is part of this build, so no ad is ever loaded.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {
    private View headlineView;
    private View imageView;
    private View bodyView;
    private View callToActionView;
    private View advertiserView;
    private View logoView;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) { headlineView = view; }
    public View getHeadlineView() { return headlineView; }
    public void setImageView(View view) { imageView = view; }
    public View getImageView() { return imageView; }
    public void setBodyView(View view) { bodyView = view; }
    public View getBodyView() { return bodyView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getCallToActionView() { return callToActionView; }
    public View getAdvertiserView() { return advertiserView; }
    public View getLogoView() { return logoView; }

    /**
     * This stub's body is empty, whereas the SDK binds the ad to this view.
     */
    public void setNativeAd(NativeAd ad) {
    }
}
