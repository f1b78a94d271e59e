/*
 * General settings screen that shows the app version, keeps list summaries in step with stored
 * values, and shows or hides the license and night-mode entries based on remote config and license
 * state. On resume every summary is refreshed using the sentinel "ALL". After that, each changed
 * key is handled through the listener registered between resume and pause. A night-mode change
 * applies the new mode, broadcasts a theme change and recreates the activity.
 */
package com.manager.smart.fragment;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.manager.smart.util.LocalBroadcast;
import com.manager.smart.user.AppPreferences;
import com.manager.smart.user.RemoteAdConfig;
import com.manager.smart.user.FreeTrial;
import com.smart.file.manager.commander.R;

/**
 * Preference screen for the general settings.
 */
public class SettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);

        // Update version info
        Preference appVersion = findPreference((CharSequence) "app_version");

        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Version stays empty
        }

        appVersion.setSummary(version);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so visibility follows the current license and config state each
        // time the screen returns.
        updatePaymentPrefs();

        // Refresh the summaries of all settings
        applyChangedSetting("ALL");

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        applyChangedSetting(key);

        if ("night_mode".equals(key)) {
            android.support.v7.app.AppCompatDelegate.setDefaultNightMode(AppPreferences.getNightMode(getContext()));
            LocalBroadcast.getInstance().sendBroadcast("local.intent.action.THEME_CHANGED");
            // Recreating the activity redraws it with the mode set just above.
            getActivity().recreate();
        }
    }

    /**
     * key is either a real preference key or "ALL", which matches every branch; any other key
     * changes nothing here.
     */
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
        int threshold = AppPreferences.getStorageFullThreshold(getContext());
        // Above 100 the list shows its own entry as the summary; at 100 or below a fixed
        // explanation is shown instead, for example for 90.
        if(threshold > 100) {
            applySummary("storage_full_threshold");
        } else {
            ListPreference pref = (ListPreference) getPreferenceScreen().findPreference("storage_full_threshold");
            pref.setSummary(getString(R.string.storage_full_threshold_explanation));
        }
    }

    private void applySummary(String key) {
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
        // "%s" makes ListPreference show its selected entry as the summary.
        pref.setSummary("%s");
    }

    private void updatePaymentPrefs() {
        Preference licenseInfoPref = findPreference((CharSequence) "settings_payment");
        Preference licenseCheck = findPreference((CharSequence) "payment_screen");
        Preference nightMode = findPreference((CharSequence) "night_mode");

        // With neither legacy ad blocking nor free trial enabled, the license entries and night
        // mode are hidden; otherwise a licensed user sees the expiry label in the title.
        if (!RemoteAdConfig.getInstance().isLegacyAdsBlocked() && !RemoteAdConfig.getInstance().isFreeTrialEnabled()) {
            licenseInfoPref.setVisible(false);
            licenseCheck.setVisible(false);
            nightMode.setVisible(false);
        } else {
            if (FreeTrial.isLicensed() && getContext() != null) {
                licenseCheck.setTitle(getString(R.string.premium_expires_on, new Object[]{FreeTrial.getLicenseLabel(getContext())}));
            }
        }

        // This runs after the branch above and overrides its night-mode visibility: a licensed
        // user sees the entry even when the config branch hid it.
        if (FreeTrial.isLicensed()) {
            nightMode.setVisible(true);
        } else {
            nightMode.setVisible(false);
        }
    }
}
