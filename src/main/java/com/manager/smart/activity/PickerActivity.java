/*
 * Headless entry point: a GET_CONTENT request is handed to IntentHelper.pickContent, and the
 * activity then finishes at once whatever the action was.
 */
package com.manager.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.manager.smart.smb.IntentHelper;

public class PickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String action = getIntent().getAction();
        if (Intent.ACTION_GET_CONTENT.equals(action)) {
            IntentHelper.pickContent(this, getIntent());
        }

        finish();
    }

}
