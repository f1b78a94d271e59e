/*
 * Decides premium access from either an active free trial or a premium licence held by
 * LicenseManager. The trial's end is stored in AppPreferences and capped by a fixed end timestamp.
 * A trial can only be started while the clock is before a fixed launch timestamp.
 */
package com.manager.smart.user;

import android.content.Context;

import com.manager.smart.App;
import com.manager.smart.license.store.LicenseManager;
import com.manager.smart.util.AppUtils;

public class FreeTrial {

    /**
     * Both constants are epoch milliseconds compared directly with System.currentTimeMillis.
     */
    private static final long END_OF_LAUNCH_DATE = 1526428800000L;
    private static final long FREE_TRIAL_END_DATE = 1527724800000L;

    public static boolean isBeforeLaunchDate() {
        return System.currentTimeMillis() < END_OF_LAUNCH_DATE;
    }

    /**
     * The trial can be started only before the end of the launch period.
     */
    public static boolean canStartFreeTrial() {
        return isBeforeLaunchDate();
    }

    public static void extendFreeTrial(Context context) {
        AppPreferences.setFreeTrialEnd(context, FREE_TRIAL_END_DATE);
    }

    public static long getFreeTrialEnd(Context context) {
        // A stored end later than FREE_TRIAL_END_DATE is cut down to it, and a stored 0 (never
        // started) stays 0.
        return Math.min(FREE_TRIAL_END_DATE, AppPreferences.getFreeTrialEndTime(context));
    }


    public static boolean isFreeTrialActive() {
        // Past the fixed end date no trial counts, whatever is stored. Before it, a 0 end means no
        // trial; otherwise the trial is active through the stored end inclusive.
        long now = System.currentTimeMillis();
        if (now > FREE_TRIAL_END_DATE)
            return false;
        long end = getFreeTrialEnd(App.getInstance().getAppContext());
        if (end == 0)
            return false;
        return now <= end;
    }

    public static boolean isLicensed() {
        if (isFreeTrialActive())
            return true;

        return LicenseManager.getInstance().isLicensed(LicenseManager.PREMIUM_CATEGORY);
    }

    /**
     * Premium features are on: an active trial or a valid premium licence (same as isLicensed).
     */
    public static boolean isPremium() {
        return isLicensed();
    }

    public static String getLicenseLabel(Context context) {
        if (isFreeTrialActive()) {
            // During a trial the label is the formatted end time. Otherwise the label is the
            // licence's expiry text.
            return AppUtils.formatDateTime(context, getFreeTrialEnd(context));
        }
        return LicenseManager.getInstance().getExpiryText(LicenseManager.PREMIUM_CATEGORY);
    }


    public static void clearNightModeIfUnlicensed(Context context) {
        // Night modes other than the default 1 are dropped for unlicensed users, so getNightMode
        // reads 1 afterwards.
        if (!isLicensed() && AppPreferences.getNightMode(context) != 1) {
            AppPreferences.clearNightMode(context);
        }
    }
}
