/*
 * Shows an exit dialog that hosts an ad view taken from MainActivity. createDialog picks one of
 * two AdsDialogView variants: a themed one that fills the window, used when remote config enables
 * full-screen exit ads and the screen is phone-sized in dp, or a plain one whose window is sized
 * by sizeDialogWindow. AdsDialogView inflates the matching layout into a FrameLayout root, moves
 * the ad view into the ad container, and then sets the window size. Pressing back in the dialog
 * also finishes the owner activity, while the cancel button only closes the dialog.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.manager.smart.Analytics;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.user.RemoteAdConfig;
import com.manager.smart.util.AppUtils;
import com.smart.file.manager.commander.R;

public class ExitAdsDialog extends BaseDialogFragment {

    @Override
    public Dialog createDialog() {

        // The two-argument constructor leaves fullScreen true and applies ExitAdsDialogTheme. The
        // one-argument constructor clears fullScreen, so onCreate sizes the window with
        // sizeDialogWindow.
        return isCompactLayout() ? new AdsDialogView(getContext(), R.style.ExitAdsDialogTheme) : new AdsDialogView(getContext());
    }

    @Override
    public void initArguments() {
        super.initArguments();

    }

    /**
     * True only when remote config enables full-screen exit ads and the screen is at most 420dp
     * wide and between 480 and 800dp tall, both bounds inclusive. For example, 360x640dp
     * qualifies, but 600x960dp does not.
     */
    private boolean isCompactLayout() {

        if (!RemoteAdConfig.getInstance().isFullscreenExitAppAds())
            return false;

        int dpHeight = AppUtils.getScreenHeightDp(getActivity());

        int dpWidth = AppUtils.getScreenWidthDp(getActivity());

        return (dpWidth <= 420 && dpHeight <= 800 && dpHeight >= 480);

    }

    private class AdsDialogView extends Dialog {

        private CoordinatorLayout adContainer;

        private FrameLayout rootLayout;

        /**
         * Stays true for the themed constructor. The plain constructor sets it to false, and
         * onCreate reads it to choose both the layout and the window size.
         */
        private boolean fullScreen = true;

        private AdsDialogView(Context context, int themeResId) {
            super(context, themeResId);
        }

        private AdsDialogView(Context context) {
            super(context);
            this.fullScreen = false;
        }

        @Override
        public void onBackPressed() {

            // The default back handling closes the dialog first. Finishing the owner activity then
            // turns a back press here into leaving the activity. With no owner activity set, only
            // the dialog closes.
            super.onBackPressed();

            if (getOwnerActivity() != null) {
                Analytics.getInstance().event("general", "double_back_exit")
                        .param("from", "ExitAdsDialog")
                        .send();
                getOwnerActivity().finish();
            }

        }

        private void bindViews(View view) {

            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });

            adContainer = (CoordinatorLayout) view.findViewById(R.id.ad_container);

            // set ads views

            View adView = null;

            if (getOwnerActivity() instanceof MainActivity)
                adView = ((MainActivity) getOwnerActivity()).getExitAdView();

            if (adView != null) {

                // A view can have only one parent, so adding it while it is still attached
                // elsewhere would throw. It is detached from any previous ViewGroup first.
                if (adView.getParent() != null && adView.getParent() instanceof ViewGroup)
                    ((ViewGroup) adView.getParent()).removeView(adView);

                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                adView.setLayoutParams(params);

                adContainer.addView(adView);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must come before setContentView, because window features can't be requested after
            // content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            rootLayout = new FrameLayout(getContext());

            if (fullScreen)
                getLayoutInflater().inflate(R.layout.dialog_exit_ads_full, rootLayout);
            else
                getLayoutInflater().inflate(R.layout.dialog_exit_ads, rootLayout);

            bindViews(rootLayout);

            setContentView(rootLayout);

            getWindow().setGravity(Gravity.CENTER);

            if(fullScreen){
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else
                sizeDialogWindow(getContext(), getWindow());
        }
    }

    /**
     * Uses the short side for width and the long side for height whatever the orientation, then
     * caps each at the current display size. For example, at 1080x1920 px and density 3, the short
     * side is 360dp (at most 480), so the width stays 1080. The long side is 640dp (over 512), so
     * the height becomes 1536. In landscape the height is capped to 1080.
     */
    private static void sizeDialogWindow(Context context, Window window) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();

        display.getMetrics(dm);

        int initialWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;

        int initialHeight = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels;

        int widthPx = Math.min(computeScaledSize(initialWidth, dm.density, 480, 800), dm.widthPixels);

        int heightPx = Math.min(clampDimension(initialHeight, dm.density, 512), dm.heightPixels);

        window.setLayout(widthPx, heightPx);

    }

    /**
     * The coefficient falls linearly from 1 at smallestWidth to 0.5 at largestWidth, and the
     * result truncates to int. For example, 1280 px at density 2 is 640dp, giving 0.5 +
     * (800-640)/320*0.5 = 0.75, which yields 960 px.
     */
    private static int computeScaledSize(int sizePixels, float density, int smallestWidth, int largestWidth) {

        int sizeDp = (int) (sizePixels / density);

        double coefficient;

        if (sizeDp <= smallestWidth) {
            coefficient = 1;
        } else if (sizeDp >= largestWidth) {
            coefficient = 0.5;
        } else {
            coefficient = 0.5 + ((double) (largestWidth - sizeDp) / (largestWidth - smallestWidth) * 0.5);
        }

        return (int) (coefficient * sizePixels);
    }

    /**
     * The dp value truncates before comparing. A size over maxSizeDp returns maxSizeDp converted
     * back to pixels; otherwise the pixel size is returned unchanged.
     */
    private static int clampDimension(int sizePixels, float density, int maxSizeDp) {

        int sizeDp = (int) (sizePixels / density);

        if (sizeDp > maxSizeDp) {
            return (int) (maxSizeDp * density);
        } else {
            return sizePixels;
        }
    }
}
