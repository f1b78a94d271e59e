/*
 * Builds intents that open files in the image viewer, the text editor or any app handling a VIEW
 * action, and launches intents from an activity or a fragment. openImageViewer passes the file
 * list through ViewerSession under a string key instead of in the intent, and the viewer activity
 * receives only that key and the location. Both public launchers share startActivityWithFallback,
 * which turns a missing handler or a SecurityException into a toast and a false return.
 */
package com.manager.smart.smb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.manager.smart.StorageLocation2;
import com.manager.smart.provider.MyFileProvider;
import com.manager.smart.texteditor.TextEditorActivity;
import com.manager.smart.viewer.ImageViewerActivity;
import com.manager.smart.viewer.ViewerSession;
import com.smart.file.manager.commander.R;

import java.util.List;

public class IntentHelper2 {
    /**
     * A request code of 0 means "no result wanted", so these helpers never call
     * startActivityForResult with 0.
     */
    private static final int NO_REQUEST_CODE = 0;

    public static Intent openImageViewer(Context context, final StoragePath key, String name, final List<FileItem> files, int index) {
        StorageLocation2 type = key.getType();
        int number = key.getIndex();

        // The key joins location label, index and name; for example label "X", index 3 and name
        // "pics" give "X3pics". Reopening the same location and name therefore reuses the same
        // session key.
        String sessionKey = type.getLabel() + number + name;
        ViewerSession.getInstance().setFiles(sessionKey, files, index);
        Intent intent = new Intent(context,ImageViewerActivity.class);
        intent.putExtra("location", type);
        intent.putExtra("location_key", number);
        intent.putExtra(ImageViewerActivity.EXTRA_VIEWER_KEY, sessionKey);
        return intent;
    }

    public static Intent openTextEditor(Context context, ArchiveFileItem fileItem) {
        Intent intent = new Intent(context, TextEditorActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Archive entries are addressed by their location URI string instead of a file URI.
        intent.setDataAndType(Uri.parse(fileItem.getLocationUri()), "text/plain");
        return intent;
    }

    public static Intent openTextEditorForEntry(Context context, LocalFileInfo localFileInfo) {
        Intent intent = new Intent(context, TextEditorActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = IntentHelper.toUri(localFileInfo.getFile());
        intent.setDataAndType(uri, "text/plain");
        return intent;
    }

    /**
     * create Intent to open VIEW intent.
     * @param mime null = default type from filename. mime override type of filename.
     */
    public static Intent createViewIntent(Context context, FileItem item, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null mime falls back to the item's own MIME type.
        String type = mime != null ? mime : item.getMimeType();
        intent.setDataAndType(IntentHelper.fileUri(context, item.getFile()), type);
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context, and the grant flags
        // let the receiving app read and write the URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * create Intent to open VIEW intent.
     * @param mime null = default type from filename. mime override type of filename.
     */
    public static Intent createViewIntentForFile(ArchiveFileItem item, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = mime != null ? mime : item.getMimeType();
        // Archive items are exposed through MyFileProvider's URI rather than IntentHelper.fileUri.
        intent.setDataAndType(MyFileProvider.toUri(item), type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static boolean startActivitySafely(Activity activity, Intent intent, int requestCode, boolean chooser) {
        return startActivityWithFallback(activity, null, intent, requestCode, chooser);
    }

    public static boolean startFragmentActivitySafely(Fragment fragment, Intent intent, int requestCode, boolean chooser) {
        return startActivityWithFallback(fragment.getActivity(), fragment, intent, requestCode, chooser);
    }

    /**
     * A null intent returns false without a toast. When a fragment is given it starts the
     * activity, so a result goes to that fragment; otherwise the activity is used. Only
     * ActivityNotFoundException and SecurityException are caught, and any other exception reaches
     * the caller.
     */
    private static boolean startActivityWithFallback(Activity activity, Fragment fragment, Intent intent, int requestCode, boolean chooser) {
        if (intent == null) {
            return false;
        }
        try {
            if (chooser) {
                // The chooser title comes from the activity, so the wrapped intent replaces the
                // original for the launch below.
                intent = Intent.createChooser(intent, activity.getString(R.string.menu_open_with));
            }
            if (requestCode != NO_REQUEST_CODE) {
                if(fragment != null)
                    fragment.startActivityForResult(intent, requestCode);
                else
                    activity.startActivityForResult(intent, requestCode);
            } else {
                if(fragment != null)
                    fragment.startActivity(intent);
                else
                    activity.startActivity(intent);
            }
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_application, Toast.LENGTH_LONG).show();
            return false;
        } catch(final SecurityException e) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
