/*
 * Static helpers that turn file items into Android intents. Share and set-as calls resolve a
 * FileItem to a File and then to a Uri through fileUri, or resolve an archive entry to a Uri
 * through MyFileProvider. The Uri then goes to a private sender that fills in a fallback MIME
 * type, grants read access and shows a chooser, with a toast when no app can handle it. Navigation
 * helpers start or build intents for MainActivity or ShortcutActivity with custom actions carrying
 * a location URI. Feature flags decide whether file URIs become provider content URIs or plain
 * file URIs.
 */
package com.manager.smart.smb;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.ShortcutActivity;
import com.manager.smart.provider.MyFileProvider;
import com.manager.smart.storage.FeatureFlags;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and starts the intents for sharing, setting as, viewing and opening
 * files, and provides helper functions such as fileUri and providerUri.
 */
public class IntentHelper {

    /**
     * Goes through the item's File and fileUri; archive entries are shared through shareLocalFile,
     * which builds a provider URI instead.
     */
    public static void shareEntry(Context context, FileItem fi) {
        String mimeType = fi.getMimeType();
        File file = fi.getFile();
        shareFile(context, mimeType, file);
    }

    public static void shareLocalFile(Context context, ArchiveFileItem fi) {
        String mimeType = fi.getMimeType();

        Uri uri = MyFileProvider.toUri(fi);
        sendShare(context, mimeType, uri);
    }

    public static void shareFile(Context context, String mimeType, File file) {
        Uri uri = fileUri(context, file);

        sendShare(context, mimeType, uri);
    }

    private static void sendShare(Context context, String mimeType, Uri uri) {
        Intent i = new Intent();

        // On API 21 and up the target opens in its own document task. Older versions use the flag
        // that played the same role before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without needing a permission of its own.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A null or blank type falls back to application/octet-stream; for example, a type of "  "
        // trims to length 0.
        if (mimeType == null || mimeType.trim().length() == 0) {
            mimeType = "application/octet-stream";
        }
        i.setType(mimeType);
        try {
            context.startActivity(Intent.createChooser(i,
                    context.getString(R.string.dialog_title_share)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every item is cast to LocalFileInfo before the try block, so a list containing any other
     * item type throws ClassCastException to the caller. The common MIME type of the whole list
     * becomes the intent type.
     */
    public static void shareMultiple(Context context, List<FileItem> files) {
        Intent i = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        i.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (FileItem fi : files) {
            uris.add(fileUri(context, ((LocalFileInfo) fi).getFile()));
        }
        i.putExtra(Intent.EXTRA_STREAM, uris);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType(FileUtils.commonMimeType(files));
        try {
            context.startActivity(Intent.createChooser(i,
                    context.getString(R.string.dialog_title_share)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application,
                    Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG)
                    .show();
            Reporter.getInstance()
                    .report("MultipleShare TransactionTooLarge?")
                    .error(e)
                    .extra("FILE NUMBER:"
                            + uris.size()).send();
        }
    }

    /**
     * Asks MainActivity to open the item's location URI. CLEAR_TOP with SINGLE_TOP reuses a
     * running MainActivity: activities above it are finished and this intent is delivered to it
     * instead of creating a new instance.
     */
    public static void openFile(Context context, FileItem file) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction("com.alphainventor.filemanager.OPEN_FILE");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setData(Uri.parse(file.getLocationUri()));

        context.startActivity(i);

    }

    public static void saveFile(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setAction("com.alphainventor.filemanager.SAVE_FILE");

        context.startActivity(i);
    }

    public static void openMain(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(i);
    }

    /**
     * Forwards a GET_CONTENT request to MainActivity with the caller's type and extras.
     * FORWARD_RESULT makes the result that MainActivity sets go to whoever started the calling
     * activity, so context should be that activity.
     */
    public static void pickContent(Context context, Intent intent) {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        i.setAction(Intent.ACTION_GET_CONTENT);
        if (intent.getType() != null) {
            i.setType(intent.getType());
        }
        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }

        context.startActivity(i);
    }

    /**
     * Uses the same action as openFile, but builds the URI from the storage path and path instead
     * of taking getLocationUri.
     */
    public static void viewFile(Context context, FileItem file) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction("com.alphainventor.filemanager.OPEN_FILE");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setData(Uri.parse(FileUtils.buildLocationUri(file.getStoragePath(), file.getPath())));

        context.startActivity(i);
    }

    /**
     * Only builds the intent. NEW_TASK lets it be started from a non-activity context, and the
     * extras carry the storage type and index that identify the location.
     */
    public static Intent openAnalysis(Context context, StoragePath location) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction("com.alphainventor.filemanager.OPEN_ANALYSIS");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("LOCATION", location.getType());
        i.putExtra("LOCATION_KEY", location.getIndex());
        return i;
    }

    /**
     * Built for ShortcutActivity; IS_DIRECTORY tells the receiver whether the location URI names a
     * folder.
     */
    public static Intent createShortcut(Context context, FileItem file) {
        Intent i = new Intent(context, ShortcutActivity.class);
        i.setAction("com.alphainventor.filemanager.OPEN_SHORTCUT");
        i.setData(Uri.parse(file.getLocationUri()));
        i.putExtra("IS_DIRECTORY", file.isDirectory());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;

    }

    public static void setAsEntry(Context context, FileItem fi) {
        String mimeType = fi.getMimeType();
        File file = fi.getFile();

        setAsFile(context, mimeType, file);
    }

    public static void setAsLocalFile(Context context, ArchiveFileItem fi) {
        String mimeType = fi.getMimeType();

        Uri uri = MyFileProvider.toUri(fi);
        sendSetAs(context, mimeType, uri);
    }

    public static void setAsFile(Context context, String mimeType, File file) {
        Uri uri = fileUri(context, file);
        sendSetAs(context, mimeType, uri);
    }

    /**
     * ACTION_ATTACH_DATA carries the URI and the type together, and the type is repeated as a
     * mimeType string extra. A blank type falls back the same way as for sharing.
     */
    private static void sendSetAs(Context context, String mimetype, Uri uri) {
        if (mimetype == null || mimetype.trim().length() == 0) {
            mimetype = "application/octet-stream";
        }
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

        intent.setDataAndType(uri, mimetype);
        intent.putExtra("mimeType", mimetype);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(Intent.createChooser(intent,
                    context.getString(R.string.set_as)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_application,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles only local files and archive entries; any other item kind returns without doing
     * anything. Local files get their URI from fileUri, archive entries from the provider.
     */
    public static void viewEntry(Context context, FileItem fi) {
        Uri uri;
        String mimeType;

        if (FileUtils.isLocalFile(fi)) {
            LocalFileInfo lfi = (LocalFileInfo) fi;
            File file = lfi.getFile();
            mimeType = fi.getMimeType();
            uri = fileUri(context, file);
            startView(context, mimeType, uri);

        } else if (FileUtils.isArchiveFile(fi)) {
            ArchiveFileItem afi = (ArchiveFileItem) fi;
            mimeType = fi.getMimeType();
            uri = MyFileProvider.toUri(afi);
            startView(context, mimeType, uri);
        }
    }

    /**
     * Grants both read and write on the URI. If no handler exists, the no-application toast is
     * shown. A SecurityException is reported and, like a NullPointerException, ends with the
     * generic error toast.
     */
    private static void startView(Context context, String mimeType, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_application,
                    Toast.LENGTH_LONG).show();
        } catch (SecurityException se) {
            Reporter.getInstance().report("PV:").error(se).send();
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
        } catch (NullPointerException ne) {
            Reporter.getInstance().newReport().detail("PV2:").error(ne).extra("uri:" + uri + ",mimetype:" + mimeType);
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a package: URI, so a package name p gives package:p for the app details settings
     * screen.
     */
    public static Intent appDetailsIntent(String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;

    }

    /**
     * When the feature flag is on, returns a provider content URI; otherwise returns a plain file
     * URI.
     */
    public static Uri fileUri(Context context, File file) {
        if (FeatureFlags.useProviderForFileUri()) {
            return providerUri(context, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * paths configured for that authority.
     */
    public static Uri providerUri(Context context, File file) {
        return FileProvider.getUriForFile(context, MyFileProvider.AUTHORITY, file);
    }

    /**
     * Always returns a file URI, whatever the feature flags say.
     */
    public static Uri toUri(File file) {
        return Uri.fromFile(file);
    }

    /**
     * With more than one file and the multiple-provider flag on, every URI is a provider URI;
     * otherwise each one follows fileUri. An empty list yields an intent with only the read grant
     * and no data.
     */
    public static Intent buildClipIntent(Context context, List<FileItem> files) {
        List<Uri> uris = new ArrayList<Uri>();
        boolean useProviderForAll = FeatureFlags.useProviderForMultiple() &&
                files.size() > 1;
        for (FileItem item : files) {
            Uri uri;
            if (useProviderForAll) {
                uri = providerUri(context, item.getFile());
            } else {
                uri = fileUri(context, item.getFile());
            }
            uris.add(uri);
        }

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A single URI goes in as data. With several, ClipData holds them all when it is
        // supported; for example, three URIs give a clip made from the first plus items for the
        // second and third. Without ClipData support, only the first URI is set and the rest are
        // left out.
        if (uris.size() == 1) {
            intent.setData(uris.get(0));
        } else if (uris.size() > 1) {
            if (FeatureFlags.supportsClipData()) {
                ClipData clipData = ClipData.newUri(context.getContentResolver(), "",
                        uris.get(0));
                if (uris.size() > 1) {
                    for (int i = 1; i < uris.size(); i++) {
                        ClipData.Item item = new ClipData.Item(uris.get(i));
                        clipData.addItem(item);
                    }
                }

                intent.setClipData(clipData);
            } else {
                intent.setData(uris.get(0));
            }
        }

        return intent;
    }

}
