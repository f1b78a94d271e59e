package com.manager.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.IntentHelper;
import com.manager.smart.smb.NameAndSize;
import com.manager.smart.task.CopyCommand;
import com.manager.smart.task.PasteManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Target of other apps' shares (ACTION_SEND, ACTION_SEND_MULTIPLE): the shared streams, or the
 * shared text, become CopySources of a save request in PasteManager, and the main window opens
 * (IntentHelper.saveFile) to choose the folder; its bottom bar saves them there. No UI.
 */
public class SaveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        List<CopyCommand.CopySource> sources = collectSources(intent);
        // Nothing to save (an unknown action, no stream and no text, or only streams that could
        // not be opened) finishes without opening the main window.
        if (!sources.isEmpty()) {
            // The save request is stored before the main window is started, so it is already there
            // when that window opens.
            PasteManager.getInstance().setSaveRequest(intent, sources);
            IntentHelper.saveFile(this);
        }
        // The activity always finishes here, whether or not anything was handed on.
        finish();
    }

    private List<CopyCommand.CopySource> collectSources(Intent intent) {
        List<CopyCommand.CopySource> sources = new ArrayList<CopyCommand.CopySource>();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            // When a single share carries both a stream and text, only the stream is saved.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                addStream(sources, uri, intent.getType());
            } else {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                    // Text without a subject is saved as "text.txt"; the subject "Notes" gives
                    // "Notes.txt".
                    String name = TextUtils.isEmpty(subject) ? "text" : subject;
                    sources.add(new CopyCommand.CopySource(text.toString(), name + ".txt"));
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // A missing list adds nothing, so the result is empty.
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                for (Uri uri : uris) {
                    addStream(sources, uri, intent.getType());
                }
            }
        }
        return sources;
    }

    /**
     * The stream's descriptor is opened here, while the sender's grant holds; a stream that cannot
     * be opened is left out.
     */
    private void addStream(List<CopyCommand.CopySource> sources, Uri uri, String type) {
        NameAndSize info = FileUtils.resolveFileInfo(this, uri);
        // The resolver's type of each stream comes first; the intent's type is the fallback, and
        // for ACTION_SEND_MULTIPLE it covers all the streams at once.
        String mimeType = getContentResolver().getType(uri);
        try {
            AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
            if (descriptor != null) {
                sources.add(new CopyCommand.CopySource(uri, descriptor, mimeType != null ? mimeType : type,
                        info.name, info.size));
            }
        } catch (FileNotFoundException | SecurityException e) {
        }
    }
}
