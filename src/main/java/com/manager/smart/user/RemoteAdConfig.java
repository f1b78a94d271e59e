/*
 * A lazily created singleton that answers ad, billing and free-trial switches from Firebase Remote
 * Config, with a local defaults map as fallback. initialize must run first: it stores the context
 * and, when Play services are present and the device model is not excluded, starts an asynchronous
 * fetch. configFetched turns true when the fetch starts, not when it completes. Until a fetch is
 * activated, Remote Config answers from earlier activated values or the registered defaults. Ad
 * getters go through areAdsAllowed, which caches an install-age and version decision for the
 * process.
 */
package com.manager.smart.user;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.manager.smart.AppLogger;
import com.sylalor.commons.reporter.Reporter;

import java.util.HashMap;
import java.util.logging.Logger;

public class RemoteAdConfig {
    private static final Logger log = AppLogger.getLogger(RemoteAdConfig.class);
    private static RemoteAdConfig instance;
    private Context context;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Values are Long or Boolean, and the getters cast them back, so each key's type must match
     * its getter.
     */
    HashMap<String, Object> defaults = new HashMap<>();
    private boolean configFetched;
    private boolean playServicesAvailable;

    private RemoteAdConfig() {
        // The defaults are there from the start, so getters called before initialize (or without
        // Play services) answer them.
        setDefaults();
    }

    public static RemoteAdConfig getInstance() {
        if (instance == null) {
            instance = new RemoteAdConfig();
        }
        return instance;
    }

    private boolean isTestMode() {
        return false;
    }

    private void setDefaults() {
        defaults.put("enable_ads_screen_height", 590L);
        defaults.put("enable_ads_after", 7L);
        defaults.put("enable_ads_version_at_install", 10000L);
        defaults.put("enable_ads_time_at_install", 4102444800000L);
        defaults.put("show_desktop_banner_ads", false);
        defaults.put("show_desktop_native_ads", false);
        defaults.put("show_desktop_ads_to_all", false);
        // 300000 ms, which is five minutes.
        defaults.put("desktop_native_refresh", 5 * 60 * 1000L);
        defaults.put("show_recyclebin_ads", false);
        defaults.put("show_analysis_ads", false);
        defaults.put("show_exit_app_ads", false);
        defaults.put("use_fullscreen_exit_app_ads", true);
        defaults.put("enable_in_app_billing", false);
        defaults.put("enable_free_trial", false);
    }

    private long getFetchInterval() {
        // 86400 seconds, one day. fetch takes a cache expiration in seconds, so a cached result
        // younger than a day is reused.
        return 60 * 60 * 24;
    }

    public boolean isSupportedDevice() {
        // A single device model, matched exactly on Build.MODEL, is kept away from Firebase.
        return !"LG-E615f".equals(Build.MODEL);
    }

    public void initialize(Context context) {
        this.context = context;
        try {
            // When Play services are missing, remoteConfig stays null, so a later initialize call
            // repeats the availability check.
            if (remoteConfig == null) {
                setDefaults();

                playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                if (playServicesAvailable && isSupportedDevice()) {
                    FirebaseApp.initializeApp(context);
                    remoteConfig = FirebaseRemoteConfig.getInstance();
                    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings
                            .Builder()
                            .setDeveloperModeEnabled(false)
                            .build();
                    remoteConfig.setConfigSettings(configSettings);
                    // With the defaults registered, getLong and getBoolean still return these
                    // values for keys the server lacks.
                    remoteConfig.setDefaults(defaults);
                    remoteConfig.fetch(getFetchInterval())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        log.fine("Dynamic config fetch succeeded");
                                        // Activation makes the fetched values visible to the get
                                        // calls. A failed fetch leaves earlier or default values
                                        // in place.
                                        remoteConfig.activateFetched();
                                    } else {
                                        log.fine("Dynamic config fetch failed");
                                    }
                                }
                            });
                    configFetched = true;
                } else {
                    configFetched = false;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Reporter.newReport()
                    .event()
                    .message("FIREBASE INIT ERROR")
                    .data((Object) e.getMessage())
                    .send();
        }
    }

    /**
     * Null until first computed; after that the decision holds for the whole process, even if
     * newer config activates later.
     */
    private Boolean adsEnabledCache;

    private boolean areAdsAllowed() {
        if (!configFetched) {
            return false;
        }

        // Checked before the cache on every call, so any night mode other than 1 always suppresses
        // ads.
        if (AppPreferences.getNightMode(context) != 1) {
            log.severe("Ads are disabled by night mode bug!!!!!!!!");
            return false;
        }

        if (adsEnabledCache == null) {
            adsEnabledCache = true;
            // Any failed check leaves the cache false. Example: an install version of 9000 against
            // the default 10000 fails, as does a first launch 3 days ago when enable_ads_after is
            // 7.
            int max_version = (int) remoteConfig.getLong("enable_ads_version_at_install");
            if (UserSettings.getInstallVersionCode() < max_version) {
                adsEnabledCache = false;
            }
            long min_time = remoteConfig.getLong("enable_ads_time_at_install");
            if (UserSettings.getFirstLaunchTime() < min_time) {
                adsEnabledCache = false;
            }

            long firstTime = UserSettings.getFirstLaunchTime();
            // The day count is narrowed to int and then multiplied as long. For example, 7 gives
            // 604,800,000 ms that must have passed since first launch.
            if (System.currentTimeMillis() - firstTime < (long) (int) remoteConfig.getLong("enable_ads_after") * 24 * 60 * 60 * 1000) {
                adsEnabledCache = false;
            }
            if (isTestMode()) {
                adsEnabledCache = true;
            }
        }

        return adsEnabledCache;
    }

    public int getEnableAdsScreenHeight() {
        if (!configFetched) {
            // The map holds a Long, so it is unboxed to long before narrowing to int.
            return (int) (long) defaults.get("enable_ads_screen_height");
        }
        return (int) remoteConfig.getLong("enable_ads_screen_height");
    }

    public boolean isDesktopNativeAdsShown() {
        if (!areAdsAllowed())
            return false;
        boolean result = remoteConfig.getBoolean("show_desktop_native_ads");
        if (!result && !isDesktopBannerAdsShown() && isTestMode()) {
            result = true;
        }
        return result;
    }

    public long getDesktopNativeRefresh() {
        // Without a started fetch, this falls back to the five-minute default.
        return configFetched ? remoteConfig.getLong("desktop_native_refresh") : (long) defaults.get("desktop_native_refresh");
    }

    public boolean isDesktopBannerAdsShown() {
        if (!areAdsAllowed()) return false;

        boolean result = remoteConfig.getBoolean("show_desktop_banner_ads");
        return result;
    }

    public boolean isRecycleBinAdsShown() {
        if (!areAdsAllowed())
            return false;
        if (isTestMode()) return true;

        return remoteConfig.getBoolean("show_recyclebin_ads");
    }


    public boolean isAnalysisAdsShown() {
        if (!areAdsAllowed())
            return false;
        if (isTestMode()) return true;

        return remoteConfig.getBoolean("show_analysis_ads");
    }

    public boolean isLegacyAdsBlocked() {
        return false;
    }

    /**
     * This getter and the two that follow are not gated by areAdsAllowed. They read Remote Config
     * once a fetch has started and otherwise return the local defaults, which are all false.
     */
    public boolean isBillingEnabled() {
        return configFetched ? remoteConfig.getBoolean("enable_in_app_billing") : (boolean) defaults.get("enable_in_app_billing");
    }

    public boolean isFreeTrialEnabled() {
        return configFetched ? remoteConfig.getBoolean("enable_free_trial") : (boolean) defaults.get("enable_free_trial");
    }

    public boolean isDesktopAdsToAll() {
        return configFetched ? remoteConfig.getBoolean("show_desktop_ads_to_all") : (boolean) defaults.get("show_desktop_ads_to_all");
    }

    public boolean isExitAppAdsShown() {
        if (!areAdsAllowed())
            return false;
        if (isTestMode())
            return true;
        return remoteConfig.getBoolean("show_exit_app_ads");
    }

    public boolean isFullscreenExitAppAds() {
        // Without a started fetch this returns true, matching the local default.
        if (!configFetched)
            return true;
        return remoteConfig.getBoolean("use_fullscreen_exit_app_ads");
    }
}
