package com.manager.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the home-screen shortcuts (IntentHelper.createShortcut): hands the shortcut's location
 * URI to the main window, which opens it (a file in its folder), and closes.
 */
public class ShortcutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent shortcut = getIntent();
        String action = shortcut.getAction();
        if (MainActivity.isAppAction(action, "OPEN_SHORTCUT") && shortcut.getData() != null) {
            Intent open = new Intent(this, MainActivity.class);
            // Only the suffix is swapped and the prefix is kept: "<prefix>OPEN_SHORTCUT" becomes
            // "<prefix>OPEN_FILE".
            open.setAction(action.substring(0, action.length() - "OPEN_SHORTCUT".length()) + "OPEN_FILE");
            open.setData(shortcut.getData());
            // A shortcut without the extra is treated as a folder.
            open.putExtra("IS_DIRECTORY", shortcut.getBooleanExtra("IS_DIRECTORY", true));
            // With CLEAR_TOP and SINGLE_TOP, a running main window is reused through onNewIntent
            // instead of a second one being stacked.
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(open);
        }
        finish();
    }
}
