/*
 * Edits the view settings of one location. The preference file is named from the location, its
 * resolved view index and the analysis flag, all read from the arguments. The view-type radio
 * group is bound by hand through the OnBindListener callback and writes directly through
 * ViewSettings. The sort list is reloaded from ViewSettings on resume and after every preference
 * change. While the screen is visible, each change also notifies a BottomSheetOptionsDialog
 * parent. The "settings_etc" section is removed for the app location and "settings_view" for
 * analysis views.
 */
package com.manager.smart.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.manager.smart.RadioGroupPreference;
import com.manager.smart.StorageLocation2;
import com.manager.smart.ViewSettings;
import com.manager.smart.dialog.BottomSheetOptionsDialog;
import com.manager.smart.storage.FeatureFlags;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.UnknownFormatConversionException;

public class LocationSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, RadioGroupPreference.OnBindListener {
    private StorageLocation2 location;

    /**
     * Holds the "locationKey" argument after StorageLocation2.resolveViewId has mapped it for this
     * location.
     */
    private int locationIndex;
    private boolean showAnalysis;

    private RadioGroup viewTypeGroup;
    private RadioGroupPreference viewTypePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // All setup runs here, because the preference file name has to be set before the
        // preference resource is inflated.
        initFromArguments();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sort value is reloaded before listening starts, so the list shows the stored value
        // even if it changed while the screen was paused.
        updateSortPref();

        // Registered when visible and unregistered in onPause(), so changes are followed only while
        // shown.
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Any changed key, not only the sort key, reloads the sort preference and notifies the
        // parent dialog.
        updateSortPref();

        android.support.v4.app.Fragment parent = getParentFragment();
        if (parent instanceof BottomSheetOptionsDialog) {
            ((BottomSheetOptionsDialog) parent).notifyParentClosed();
        }
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    private void initFromArguments() {
        Bundle arguments = getArguments();

        // Without arguments the host activity is finished and setup is skipped, which leaves
        // location unset.
        if (arguments == null) {
            // error case : finish fragment
            getActivity().finish();
            return;
        }

        location = (StorageLocation2) arguments.getSerializable("location");
        locationIndex = arguments.getInt("locationKey");
        locationIndex = StorageLocation2.resolveViewId(location, locationIndex);

        showAnalysis = arguments.getBoolean("show_analysis", false);

        // key for getSharedPreferences
        getPreferenceManager().setSharedPreferencesName(ViewSettings.buildSettingsKey(location, locationIndex, showAnalysis));
        addPreferencesFromResource(R.xml.location_settings);
        viewTypePref =
                (RadioGroupPreference) findPreference("view_type");
        // The radio group gets no value from the preference framework; onBindRadioGroup sets its
        // checked button and listener when the view is bound.
        viewTypePref.setOnBindListener(this);

        addEtcCategory();
        addViewCategory();
    }

    @Override
    public void onBindRadioGroup() {
        // bind view type: 0 list, 1 details, 2 grid
        int viewType = ViewSettings.getViewType(
                getActivity().getApplicationContext(),
                location, locationIndex, showAnalysis);
        viewTypeGroup = viewTypePref.getRadioGroup();
        // With no radio group, a report is filed and no button is checked or listened to.
        if (viewTypeGroup == null) {
            Reporter.newReport().message("CRITICAL: onBindRadioGroup").submit();
        } else {
            // A view type other than 0, 1 or 2 leaves every button unchecked.
            if (viewType == 0) {
                viewTypeGroup.check(R.id.view_list);
            } else if (viewType == 2) {
                viewTypeGroup.check(R.id.view_grid);
            } else if (viewType == 1) {
                viewTypeGroup.check(R.id.view_details);
            }

            FeatureFlags.applyRadioButtonStyle((RadioButton) viewTypeGroup.findViewById(R.id.view_list));
            FeatureFlags.applyRadioButtonStyle((RadioButton) viewTypeGroup.findViewById(R.id.view_grid));

            FeatureFlags.applyRadioButtonStyle((RadioButton) viewTypeGroup.findViewById(R.id.view_details));

            // The listener is attached after check(), so setting the initial button does not write
            // the setting back.
            viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if (i == R.id.view_list) {
                        ViewSettings.setViewType(
                                getActivity().getApplicationContext(),
                                location, locationIndex, showAnalysis,
                                0);
                    } else if (i == R.id.view_details) {
                        ViewSettings.setViewType(
                                getActivity().getApplicationContext(),
                                location, locationIndex, showAnalysis,
                                1);
                    } else if (i == R.id.view_grid) {
                        ViewSettings.setViewType(
                                getActivity().getApplicationContext(),
                                location, locationIndex, showAnalysis,
                                2);
                    }
                }
            });
        }
    }

    private void addEtcCategory() {
        if (location == StorageLocation2.APP) {
            getPreferenceScreen().removePreference(
                    getPreferenceManager().findPreference((CharSequence) "settings_etc"));
        }
    }

    private void addViewCategory() {
        if (showAnalysis) {
            getPreferenceScreen().removePreference(
                    getPreferenceManager().findPreference((CharSequence) "settings_view"));
        }
    }

    private void updateSortPref() {
        ListPreference sortTypePref = (ListPreference)
                getPreferenceScreen().findPreference("sort_type");

        // The value comes from ViewSettings, the same source the view-type code uses.
        sortTypePref.setValue(ViewSettings.getSortType(getActivity(), location, locationIndex, showAnalysis));
        try {
            sortTypePref.setSummary(sortTypePref.getEntry());
        } catch (UnknownFormatConversionException e) {
            // "%s" as a ListPreference summary is replaced by the library with the current entry,
            // so the summary still shows the selection.
            sortTypePref.setSummary("%s");
        }
    }
}
