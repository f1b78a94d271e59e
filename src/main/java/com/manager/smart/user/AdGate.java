/*
 * Static gates that decide whether each ad placement may appear. A licence from FreeTrial, whether
 * paid or an active trial, switches off every placement except the desktop-ads-to-all flag.
 * Otherwise the answer comes from RemoteAdConfig.
 */
package com.manager.smart.user;

import android.content.Context;

public class AdGate {
    public static boolean showDesktopNativeAdsCached() {
        if (FreeTrial.isLicensed())
            return false;

        return RemoteAdConfig.getInstance().isDesktopNativeAdsShown();
    }

    public static boolean showRecycleBinAds() {
        if (FreeTrial.isLicensed())
            return false;

        return RemoteAdConfig.getInstance().isRecycleBinAdsShown();
    }

    public static boolean showAnalysisAds() {
        if (FreeTrial.isLicensed())
            return false;

        return RemoteAdConfig.getInstance().isAnalysisAdsShown();
    }

    /**
     * Licensed users get Long.MAX_VALUE, so any elapsed-time comparison against it never triggers
     * a refresh.
     */
    public static long getDesktopNativeRefresh() {
        if (FreeTrial.isLicensed())
            return Long.MAX_VALUE;

        return RemoteAdConfig.getInstance().getDesktopNativeRefresh();
    }

    /**
     * Read from RemoteAdConfig once and then kept for the process, so later config changes are not
     * seen. Unlike the other gates, it ignores licensing.
     */
    private static Boolean cachedDesktopAdsToAll;

    public static boolean isDesktopAdsToAllCached() {
        if (cachedDesktopAdsToAll == null) {
            cachedDesktopAdsToAll = RemoteAdConfig.getInstance().isDesktopAdsToAll();
        }
        return cachedDesktopAdsToAll;
    }

    public static boolean showExitAppAds(Context context) {
        if (FreeTrial.isLicensed())
            return false;

        // Exit ads also need the finish_using_back_key flag. AppPreferences only ever sets that
        // flag to true.
        if (!AppPreferences.isFinishUsingBackKey(context))
            return false;

        return RemoteAdConfig.getInstance().isExitAppAdsShown();
    }
}
