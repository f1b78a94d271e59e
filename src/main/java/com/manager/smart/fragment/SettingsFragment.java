package com.manager.smart.fragment;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.manager.smart.util.LocalBroadcast;
import com.manager.smart.user.AppPreferences;
import com.manager.smart.user.AppUpdateManager;
import com.manager.smart.user.FreeTrial;
import com.smart.file.manager.commander.R;

/**
 * Preference screen for the general settings.
 */
public class SettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        b(R.xml.settings);

        // Update version info
        Preference appVersion = a((CharSequence) "app_version");

        String version = "";
        try {
            PackageInfo pInfo = p().getPackageManager().getPackageInfo(p().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Version stays empty
        }

        // When the package lookup fails, the summary shows an empty version.
        appVersion.a(version);
    }


    @Override
    public void C() {
        super.C();
        updatePaymentPrefs();

        // Refresh the summaries of all settings
        applyChangedSetting("ALL");

        c().I().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void D() {
        super.D();
        c().I().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        applyChangedSetting(key);

        // A night mode change applies the mode globally, broadcasts a theme change and recreates
        // the activity, so no further work should follow this line.
        if ("night_mode".equals(key)) {
            android.support.v7.app.AppCompatDelegate.setDefaultNightMode(AppPreferences.getNightMode(o()));
            LocalBroadcast.getInstance().sendBroadcast("local.intent.action.THEME_CHANGED");
            p().recreate();
        }
    }

    private void applyChangedSetting(String key) {
        // Update storage threshold explanation UI
        if (key.equals("storage_full_threshold") || key.equals("ALL")) {
            updateStorageThreshold();
        }

        if (key.equals("night_mode") || key.equals("ALL")) {
            applySummary("night_mode");
        }
    }

    private void updateStorageThreshold() {
        int threshold = AppPreferences.getStorageFullThreshold(o());
        // Thresholds above 100 show the selected entry; otherwise the fixed explanation text is
        // shown.
        if(threshold > 100) {
            applySummary("storage_full_threshold");
        } else {
            ListPreference pref = (ListPreference) c().b("storage_full_threshold");
            pref.a(c(R.string.storage_full_threshold_explanation));
        }
    }

    private void applySummary(String key) {
        ListPreference pref = (ListPreference) c().b(key);
        // "%s" makes a ListPreference show its selected entry as the summary.
        pref.a("%s");
    }

    private void updatePaymentPrefs() {
        Preference licenseInfoPref = a((CharSequence) "settings_payment");
        Preference licenseCheck = a((CharSequence) "payment_screen");
        Preference nightMode = a((CharSequence) "night_mode");

        // The payment entries are hidden only when neither legacy ad blocking nor the free trial
        // applies.
        if (!AppUpdateManager.getInstance().isLegacyAdsBlocked() && !AppUpdateManager.getInstance().isFreeTrialEnabled()) {
            licenseInfoPref.a(false);
            licenseCheck.a(false);
            nightMode.a(false);
        } else {
            if (FreeTrial.isLicensed() && o() != null) {
                licenseCheck.c(a(R.string.premium_expires_on, new Object[]{FreeTrial.getLicenseLabel(o())}));
            }
        }

        // Night mode visibility depends only on the license and overrides what the branch above
        // set.
        if (FreeTrial.isLicensed()) {
            nightMode.a(true);
        } else {
            nightMode.a(false);
        }
    }
}
