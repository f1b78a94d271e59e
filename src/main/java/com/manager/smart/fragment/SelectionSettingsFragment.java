/*
 * Preference screen for selection options. It loads the selection settings, hides the recycle-bin
 * entries when the given location is not file-browsable, and, while resumed, notifies a hosting
 * BottomSheetOptionsDialog of every preference change.
 */
package com.manager.smart.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.manager.smart.StorageLocation2;
import com.manager.smart.dialog.BottomSheetOptionsDialog;
import com.smart.file.manager.commander.R;

/**
 * Preference screen for the selection settings.
 */
public class SelectionSettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.selection_settings);
        // Requires a "location" argument holding a StorageLocation2; without arguments this line
        // throws.
        StorageLocation2 type = (StorageLocation2) getArguments().getSerializable("location");
        if(!StorageLocation2.isFileBrowsable(type)) {
            // Recycle bin settings are hidden for this location
            findPreference((CharSequence) "settings_recycle_bin").setVisible(false);
            findPreference((CharSequence) "use_recycle_bin").setVisible(false);
            findPreference((CharSequence) "recycle_bin_confirmation_2").setVisible(false);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Listening only between resume and pause pairs each register with an unregister and
        // avoids callbacks while the screen is hidden.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Any changed key notifies the parent dialog; when another kind of parent hosts this screen,
     * nothing happens.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        android.support.v4.app.Fragment fragment = getParentFragment();

        if (fragment instanceof BottomSheetOptionsDialog) {
            ((BottomSheetOptionsDialog)fragment).notifyParentClosed();
        }
    }
}
