package com.manager.smart.a;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.smart.file.manager.commander.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.manager.smart.AppLogger;
import com.manager.smart.util.ViewUtils;

import java.util.List;
import java.util.logging.Logger;

/**
 * Builds and populates Google Mobile Ads native views (app install and content formats) and hands
 * each finished view to an AdViewCallback. The callers' ad slots (file screens, recycle bin and
 * analysis cards) load through it; their licence and remote-config checks come first. In this build
 * the ad SDK is a stand-in (stubs/) that never delivers an ad, so no callback fires.
 */
public class AdLoader {
    private static final Logger logger = AppLogger.getLogger(AdLoader.class);

    /**
     * The states an ad slot can be in.
     */
    public enum AdState {
        LOADED,
        NOT_LOADED,
        SWIPED
    }

    /**
     * Receives the inflated and fully populated ad view. It is never called for a failed load.
     */
    public interface AdViewCallback {
        void onViewReady(View adView);
    }

    /**
     * Populate the app install ad template with data from a given native app install ad.
     */
    static void populateAppInstallAd(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        // The controller is read before the view is populated because its result decides between
        // the media view and the static image below.
        VideoController videoController = nativeAppInstallAd.getVideoController();

        // This lifecycle callback adds nothing to the default behaviour when a video ends.
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Asset views must be registered on the ad view before they are read back through the
        // getters, so these calls have to precede the setText calls.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());

        // Only the icon view is null-checked; the headline, body and call-to-action casts assume
        // the layout supplies all three.
        if (adView.getIconView() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
        }

        // Both views are optional in the layout. If either one is missing, neither is registered
        // and neither is hidden.
        MediaView mediaView = (MediaView) adView.findViewById(com.smart.file.manager.commander.R.id.appinstall_media);
        ImageView mainImageView = (ImageView) adView.findViewById(com.smart.file.manager.commander.R.id.appinstall_image);

        // Show the media view when the ad has video content, otherwise the first image.
        if (mediaView != null && mainImageView != null) {
            // Exactly one of the media view and the image view is registered and the other is
            // hidden, so the two never show together.
            if (videoController.hasVideoContent()) {
                adView.setMediaView(mediaView);
                mainImageView.setVisibility(View.GONE);
            } else {
                adView.setImageView(mainImageView);
                mediaView.setVisibility(View.GONE);

                List<NativeAd.Image> images = nativeAppInstallAd.getImages();
                // A null or empty image list leaves the image view registered but empty rather
                // than failing.
                if (images != null && images.size() > 0) {
                    mainImageView.setImageDrawable(images.get(0).getDrawable());
                }
            }
        }

        // Price, store and rating use INVISIBLE instead of GONE, so the layout keeps its space
        // when an ad lacks the asset.
        if (adView.getPriceView() != null) {
            if (nativeAppInstallAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAppInstallAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAppInstallAd.getStore());
            }
        }

        if (adView.getStarRatingView() != null) {
            if (nativeAppInstallAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }


        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Populate the content template with data from a given native content ad.
     */
    static void populateContentAd(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        // Unlike the app install path, the image view here is registered unconditionally and no
        // media view is used.
        adView.setHeadlineView(adView.findViewById(com.smart.file.manager.commander.R.id.contentad_headline));
        adView.setImageView(adView.findViewById(com.smart.file.manager.commander.R.id.contentad_image));
        adView.setBodyView(adView.findViewById(com.smart.file.manager.commander.R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(com.smart.file.manager.commander.R.id.contentad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        // The advertiser and logo views are never registered in this method, so these branches run
        // only if the inflated view registered them itself.
        if (adView.getAdvertiserView() != null) {
            ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());
        }

        // The layout may lack the image view, so the registration above can leave it null.
        if (adView.getImageView() != null) {
            List<NativeAd.Image> images = nativeContentAd.getImages();

            // The list is not null-checked here, unlike the app install path.
            if (images.size() > 0) {
                ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }
        }

        if (adView.getLogoView() != null) {
            NativeAd.Image logoImage = nativeContentAd.getLogo();

            if (logoImage == null) {
                adView.getLogoView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) adView.getLogoView()).setImageDrawable(
                        logoImage.getDrawable());
                adView.getLogoView().setVisibility(View.VISIBLE);
            }
        }


        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeContentAd);
    }

    /**
     * Both listeners inflate the matching layout and pass the populated view to the callback; on a
     * failed load the callback is never called.
     */
    private static com.google.android.gms.ads.AdLoader buildLoader(final Activity activity, String adId,
                                        final int appInstallLayout, final int contentLayout, final AdViewCallback callback) {
        // The activity is captured by all three listeners, and they use it whenever the ad
        // arrives.
        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(activity, adId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        // This cast runs before the null check, so activity must be non-null and
                        // an AppCompatActivity, or this throws before the guard below is reached.
                        ViewUtils.applyAppTheme((AppCompatActivity) activity);
                        if (activity != null) {
                            NativeAppInstallAdView adView = (NativeAppInstallAdView) activity.getLayoutInflater()
                                    .inflate(appInstallLayout, null);
                            populateAppInstallAd(appInstallAd, adView);
                            // The callback must be non-null; it is called only after
                            // populateAppInstallAd has finished.
                            callback.onViewReady(adView);
                        }
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        // The same cast-before-check order as in the app install listener.
                        ViewUtils.applyAppTheme((AppCompatActivity) activity);
                        if (activity != null) {
                            NativeContentAdView adView = (NativeContentAdView) activity.getLayoutInflater()
                                    .inflate(contentLayout, null);
                            populateContentAd(contentAd, adView);
                            // The view handed over is detached (inflated with a null parent), so
                            // the callback decides where it goes.
                            callback.onViewReady(adView);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // The theme is applied on failure as well, matching the success paths.
                        ViewUtils.applyAppTheme((AppCompatActivity) activity);
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder().build());
        // Building sends no request. The caller's loadAd does that.
        return builder.build();
    }


    /**
     * Each loader is built fresh per call, so repeated calls issue independent requests.
     */
    public static void loadFastForwardAd(final Activity activity, AdViewCallback callback) {
        // Each slot pairs its ad unit id with its own app install and content layouts.
        buildLoader(activity, "YOUR_NATIVE_AD_UNIT_ID_1",
                R.layout.ad_fast_forward_app_install,
                R.layout.ad_fast_forward_content, callback).loadAd(new AdRequest.Builder().build());
    }

    public static void loadCalendarAd(final Activity activity, AdViewCallback callback) {
        // Same flow as loadFastForwardAd, with the calendar layouts and a separate ad unit id.
        buildLoader(activity, "YOUR_NATIVE_AD_UNIT_ID_2",
                R.layout.ad_calendar_app_install,
                R.layout.ad_calendar_content, callback).loadAd(new AdRequest.Builder().build());
    }

    public static void loadPreviousAd(final Activity activity, AdViewCallback callback) {
        // Same flow, with the layouts of the previous slot.
        buildLoader(activity, "YOUR_NATIVE_AD_UNIT_ID_3",
                R.layout.ad_previous_app_install,
                R.layout.ad_previous_content, callback).loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shares its ad unit id with loadPreviousAd and differs only in the two layouts.
     */
    public static void loadPauseAd(final Activity activity, AdViewCallback callback) {
        buildLoader(activity, "YOUR_NATIVE_AD_UNIT_ID_3",
                R.layout.ad_pause_app_install,
                R.layout.ad_pause_content, callback).loadAd(new AdRequest.Builder().build());
    }
}
