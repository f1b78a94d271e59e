package com.manager.smart.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.manager.smart.StorageLocation2;
import com.manager.smart.dialog.DocumentTreeGuideDialog;
import com.manager.smart.smb.DocumentHelper;
import com.manager.smart.smb.StoragePath;
import com.smart.file.manager.commander.R;

/**
 * Base of the app's windows: asks for access to a removable volume's document tree (the guide
 * dialog, then the system's tree picker, whose grant is kept), and opens a volume's settings.
 */
public class BaseActivity extends AppCompatActivity {
    static final int REQUEST_DOCUMENT_TREE = 4001;

    /**
     * The volume whose document tree was requested and not answered yet; null when no request is
     * pending.
     */
    private StoragePath pendingTreeLocation;

    /**
     * Shows the guide to the document tree of the volume. errorCause is the guide's message:
     * 0 none, 1 the picked folder was not the volume's root, 2 the picked volume was another one,
     * 3 the access is needed for the operation. With direct the system picker opens at once.
     */
    public void requestPermission(int errorCause, StoragePath location, boolean direct) {
        if (direct) {
            requestDocumentTree(location);
            return;
        }
        DocumentTreeGuideDialog dialog = new DocumentTreeGuideDialog();
        Bundle args = new Bundle();
        args.putInt("ERROR_CAUSE", errorCause);
        args.putSerializable("LOCATION", location.getType());
        args.putInt("LOCATION_KEY", location.getIndex());
        dialog.setArguments(args);
        if (!getSupportFragmentManager().isStateSaved()) {
            dialog.show(getSupportFragmentManager(), "document_tree_guide");
        }
    }

    /**
     * Opens the system's document tree picker; the answer comes to onActivityResult.
     */
    public void requestDocumentTree(StoragePath location) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, REQUEST_DOCUMENT_TREE);
            pendingTreeLocation = location;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isRequestPending() {
        return pendingTreeLocation != null;
    }

    /**
     * Forgets the pending request, so its answer, if it still comes, is ignored.
     */
    public void cancelPendingRequest() {
        pendingTreeLocation = null;
    }

    /**
     * Opens the system's storage settings, where a volume is formatted or ejected: the memory card
     * page for removable volumes, the internal storage page otherwise.
     */
    public void openVolumeSettings(StoragePath location) {
        String action = location != null && StorageLocation2.isRemovable(location.getType())
                ? Settings.ACTION_MEMORY_CARD_SETTINGS : Settings.ACTION_INTERNAL_STORAGE_SETTINGS;
        try {
            startActivity(new Intent(action));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(this, R.string.no_application, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_DOCUMENT_TREE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        StoragePath location = pendingTreeLocation;
        pendingTreeLocation = null;
        // Cancelled meanwhile: the answer is dropped.
        if (location == null) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            onDocumentTreeResult(location, false);
            return;
        }
        Uri tree = data.getData();
        String documentId = DocumentsContract.getTreeDocumentId(tree);
        int colon = documentId.indexOf(':');
        String volume = colon < 0 ? documentId : documentId.substring(0, colon);
        String folder = colon < 0 ? "" : documentId.substring(colon + 1);
        // The grant must be for the volume's root folder...
        if (folder.length() > 0) {
            requestPermission(1, location, false);
            return;
        }
        // ...of the volume asked for.
        String volumeId = DocumentHelper.getVolumeId(location);
        if (volumeId != null && !volume.equals(volumeId)) {
            requestPermission(2, location, false);
            return;
        }
        getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        onDocumentTreeResult(location, true);
    }

    /**
     * Called when a document tree request ends, granted or not.
     */
    protected void onDocumentTreeResult(StoragePath location, boolean granted) {
    }
}
