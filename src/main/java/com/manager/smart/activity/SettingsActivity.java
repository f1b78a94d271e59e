package com.manager.smart.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.manager.smart.fragment.SettingsFragment;
import com.smart.file.manager.commander.R;

/**
 * Hosts SettingsFragment as the whole content area; opened from the main window's menu.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set on every creation, including recreations.
        setTitle(R.string.menu_settings);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // The fragment fills android.R.id.content, so the activity needs no layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
