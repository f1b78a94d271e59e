/*
 * Shows the debug settings screen: the activity titles itself with the debug string and puts a new
 * DevSettingsFragment into the window content through a committed fragment transaction.
 */
package com.manager.smart.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.manager.smart.user.DevSettingsFragment;
import com.smart.file.manager.commander.R;

public class DevSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.debug);

        FragmentManager mgr = getFragmentManager();
        DevSettingsFragment preferenceFragment = new DevSettingsFragment();
        FragmentTransaction transaction = mgr.beginTransaction();
        // Replacing android.R.id.content lets the fragment fill the window without a layout file.
        transaction.replace(android.R.id.content, preferenceFragment);
        transaction.commit();
    }
}
