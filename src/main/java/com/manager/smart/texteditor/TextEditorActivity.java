/*
 * Shows a text file in an editable field and, for file: and content: URIs, saves it back. onCreate
 * picks the mode from the URI scheme, builds the view with the field disabled, and starts load on
 * a background thread unless the activity is being recreated. load reads the whole file as UTF-8
 * and hands it to the UI thread, which enables editing and sets loaded. Save appears in the menu
 * only once writable and loaded are both true, and save writes the field's text on the UI thread.
 */
package com.manager.smart.texteditor;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.Toast;

import com.manager.smart.cache.StorageUri;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.IoUtils;
import com.manager.smart.smb.ViewerCache;
import com.smart.file.manager.commander.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The built-in text editor (IntentHelper2.openTextEditor*): ACTION_VIEW of a text file. A file: or
 * content: URI is read and saved through the content resolver; a location URI (label://index/path,
 * e.g. an archive entry) is read through its storage and is read-only.
 */
public class TextEditorActivity extends AppCompatActivity {
    private static final int MENU_SAVE = 1;

    private TextEditorEditText editText;
    private Uri uri;
    private boolean writable;
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uri = getIntent().getData();
        if (uri == null) {
            // With no data URI there is nothing to show, so the activity closes at once.
            finish();
            return;
        }
        // Any scheme other than these two is treated as a location URI and stays read-only.
        writable = "file".equals(uri.getScheme()) || "content".equals(uri.getScheme());
        setTitle(uri.getLastPathSegment());
        editText = new TextEditorEditText(this);
        editText.setGravity(Gravity.TOP);
        // Disabled until the text arrives, so nothing typed into the empty field is replaced by
        // the loaded text.
        editText.setEnabled(false);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(editText);
        setContentView(scroll);
        if (savedInstanceState == null) {
            load();
        } else {
            // the text field restores its own text
            loaded = true;
            editText.setEnabled(writable);
        }
    }

    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                InputStream in = null;
                try {
                    if (writable) {
                        in = getContentResolver().openInputStream(uri);
                    } else {
                        StorageUri location = StorageUri.fromUri(uri);
                        FileSystem storage = ViewerCache.getViewerForKey(location.getLocation());
                        in = storage.openInputStream(storage.getFile(location.getPath()), 0);
                    }
                    // The whole file is read into memory and decoded as UTF-8; any failure,
                    // including an unknown location, leaves text null.
                    text = new String(IoUtils.readBytes(in, 8192), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    text = null;
                } finally {
                    IoUtils.closeQuietly(in);
                }
                final String result = text;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been closed while reading; the result is then
                        // dropped.
                        if (isFinishing()) return;
                        // A failed read shows an error and closes the editor rather than showing
                        // an empty editable field.
                        if (result == null) {
                            Toast.makeText(TextEditorActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        editText.setText(result);
                        editText.setEnabled(writable);
                        loaded = true;
                        // Rebuilds the menu so onCreateOptionsMenu sees loaded as true and adds
                        // Save.
                        supportInvalidateOptionsMenu();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Read-only location URIs never get Save, and writable ones get it only after the text has
        // loaded.
        if (writable && loaded) {
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.menu_save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        OutputStream out = null;
        try {
            // Mode "wt" truncates the file, so shorter text leaves none of the old bytes behind.
            out = getContentResolver().openOutputStream(uri, "wt");
            out.write(editText.getText().toString().getBytes(StandardCharsets.UTF_8));
            // Closing explicitly makes a close failure show the error instead of the success
            // message; clearing the reference keeps the finally block from closing the stream
            // again.
            out.close();
            out = null;
            Toast.makeText(this, R.string.text_saved, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
