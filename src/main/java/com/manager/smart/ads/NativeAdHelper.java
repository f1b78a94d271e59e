package com.manager.smart.ads;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.R;
import com.google.android.gms.ads.AdListener;
import com.manager.smart.a.AdLoader;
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
 * each finished view to an AdViewCallback.
 */
public class NativeAdHelper {
    private static final Logger logger = AppLogger.getLogger3(NativeAdHelper.class);

    public enum AdState {
        LOADED,
        NOT_LOADED,
        SWIPED
    }

    public interface AdViewCallback {
        void onViewReady(View adView);
    }

    /**
     * Populate the app install ad template with data from a given native app install ad.
     */
    static void populateAppInstallAd(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        // The controller is read before the view is populated because its result decides between
        // the media view and the static image below.
        VideoController videoController = nativeAppInstallAd.j();

        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void a() {
                super.a();
            }
        });

        // Asset views must be registered on the ad view before they are read back through the
        // getters, so these calls have to precede the setText calls.
        adView.setHeadlineView(adView.findViewById(R.layout.support_simple_spinner_dropdown_item));
        adView.setBodyView(adView.findViewById(R.layout.select_dialog_multichoice_material));
        adView.setCallToActionView(adView.findViewById(R.layout.select_dialog_singlechoice_material));
        adView.setIconView(adView.findViewById(R.layout.select_dialog_item_material));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.b());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.d());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.f());

        // Only the icon view is null-checked; the headline, body and call-to-action casts assume
        // the layout supplies all three.
        if (adView.getIconView() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.e().a());
        }

        MediaView mediaView = (MediaView) adView.findViewById(com.smart.file.manager.commander.R.id.appinstall_media);
        ImageView mainImageView = (ImageView) adView.findViewById(com.smart.file.manager.commander.R.id.appinstall_image);

        // Show the media view when the ad has video content, otherwise the first image.
        if (mediaView != null && mainImageView != null) {
            // Exactly one of the media view and the image view is registered and the other is
            // hidden, so the two never show together.
            if (videoController.b()) {
                adView.setMediaView(mediaView);
                mainImageView.setVisibility(View.GONE);
            } else {
                adView.setImageView(mainImageView);
                mediaView.setVisibility(View.GONE);

                List<NativeAd.Image> images = nativeAppInstallAd.c();
                // A null or empty image list leaves the image view registered but empty rather
                // than failing.
                if (images != null && images.size() > 0) {
                    mainImageView.setImageDrawable(images.get(0).a());
                }
            }
        }

        // Price, store and rating use INVISIBLE instead of GONE, so the layout keeps its space
        // when an ad lacks the asset.
        if (adView.getPriceView() != null) {
            if (nativeAppInstallAd.i() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.i());
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAppInstallAd.h() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAppInstallAd.h());
            }
        }

        if (adView.getStarRatingView() != null) {
            if (nativeAppInstallAd.g() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAppInstallAd.g().floatValue());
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

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.b());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.d());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.f());
        // The advertiser and logo views are never registered in this method, so these branches run
        // only if the inflated view registered them itself.
        if (adView.getAdvertiserView() != null) {
            ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.g());
        }

        if (adView.getImageView() != null) {
            List<NativeAd.Image> images = nativeContentAd.c();

            // The list is not null-checked here, unlike the app install path.
            if (images.size() > 0) {
                ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).a());
            }
        }

        if (adView.getLogoView() != null) {
            NativeAd.Image logoImage = nativeContentAd.e();

            if (logoImage == null) {
                adView.getLogoView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) adView.getLogoView()).setImageDrawable(
                        logoImage.a());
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
    private static AdLoader buildLoader(final Activity activity, String adId,
                                        final int appInstallLayout, final int contentLayout, final AdViewCallback callback) {
        AdLoader.Builder builder = new AdLoader.Builder(activity, adId)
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
                            callback.onViewReady(adView);
                        }
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        ViewUtils.applyAppTheme((AppCompatActivity) activity);
                        if (activity != null) {
                            NativeContentAdView adView = (NativeContentAdView) activity.getLayoutInflater()
                                    .inflate(contentLayout, null);
                            populateContentAd(contentAd, adView);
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
                }).withNativeAdOptions(new NativeAdOptions.Builder().a());
        return builder.a();
    }


    /**
     * Each loader is built fresh per call, so repeated calls issue independent requests.
     */
    public static void loadFastForwardAd(final Activity activity, AdViewCallback callback) {
        buildLoader(activity, "YOUR_NATIVE_AD_UNIT_ID_1",
                R.string.exo_controls_fastforward_description,
                R.string.exo_controls_next_description, callback).loadAd(new AdRequest.Builder().a());
    }

    public static void loadCalendarAd(final Activity activity, AdViewCallback callback) {
        buildLoader(activity, "YOUR_NATIVE_AD_UNIT_ID_2",
                R.string.create_calendar_title,
                R.string.decline, callback).loadAd(new AdRequest.Builder().a());
    }

    public static void loadPreviousAd(final Activity activity, AdViewCallback callback) {
        buildLoader(activity, "YOUR_NATIVE_AD_UNIT_ID_3",
                R.string.exo_controls_previous_description,
                R.string.exo_controls_rewind_description, callback).loadAd(new AdRequest.Builder().a());
    }

    /**
     * Shares its ad unit id with loadPreviousAd and differs only in the two layouts.
     */
    public static void loadPauseAd(final Activity activity, AdViewCallback callback) {
        buildLoader(activity, "YOUR_NATIVE_AD_UNIT_ID_3",
                R.string.exo_controls_pause_description,
                R.string.exo_controls_play_description, callback).loadAd(new AdRequest.Builder().a());
    }
}
