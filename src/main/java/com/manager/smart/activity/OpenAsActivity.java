/*
 * Shows no screen. It finishes at once and hands its caller RESULT_OK with an intent whose
 * SHOW_OPEN_AS extra is true.
 */
package com.manager.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OpenAsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("SHOW_OPEN_AS", true);
        setResult(RESULT_OK, result);
        finish();
    }
}
