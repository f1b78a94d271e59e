/*
 * Developer preference screen backed by the USER_SETTINGS file, which is the file UserSettings
 * reads. It listens for changes only between onResume and onPause. Any change drops UserSettings'
 * cached navigation type, so the next read reloads it. The navigation list shows its chosen entry
 * as its summary.
 */
package com.manager.smart.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.smart.file.manager.commander.R;

import java.util.UnknownFormatConversionException;

public class DevSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before addPreferencesFromResource so the preferences bind to USER_SETTINGS
        // rather than the default file.
        getPreferenceManager().setSharedPreferencesName("USER_SETTINGS");
        addPreferencesFromResource(R.xml.dev_settings);
        updateNavigationSummary("navigation_type");
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reset for every changed key, not just navigation_type; the next getNavigationType simply
        // rereads the file.
        UserSettings.resetNavigationType();
        if (key.equals("navigation_type")) {
            updateNavigationSummary(key);
        }
    }

    private void updateNavigationSummary(String key) {
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
        try {
            pref.setSummary(pref.getEntry());
            // getSummary formats the summary text, so an entry containing a stray percent sign
            // throws here. In that case the literal "%s" is set, and ListPreference fills it with
            // the current entry.
            pref.getSummary();
        } catch (UnknownFormatConversionException e) {
            pref.setSummary("%s");
        }
    }
}
