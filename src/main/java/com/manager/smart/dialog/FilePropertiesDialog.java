/*
 * Fills a properties dialog for one file or folder, or for a group of selected items. setFiles
 * must be called before the dialog is created: it stores the file system and item list, decides
 * single versus multiple selection, and picks the title. createDialog builds the dialog and then
 * fills it in one of two ways. For a single item, showFileDetails sets type, date, permissions,
 * hidden flag, path, icon, size and media info, and counts a folder's contents in the background.
 * For several items, loadFolderStats hides the per-file rows and counts all items. Both counts
 * report through onProgress, which updates the size and contents texts only while the fragment is
 * still attached.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.support.v7.app.AlertDialog;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileCategory2;
import com.manager.smart.smb.FileCountTask;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.thumbnail.ThumbnailLoader;
import com.manager.smart.util.AppUtils;
import com.smart.file.manager.commander.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A class responsible for displaying a dialog fragment that shows the properties of a file or a
 * directory.
 *
 */
public class FilePropertiesDialog extends BaseDialogFragment {

    /**
     * True exactly when setFiles received one item. An empty list gives false and a zero-count
     * plural title.
     */
    private boolean singleSelection;

    private Context appContext;

    /**
     * Set only for a single selection. The helper getters dereference it, so they are valid only
     * in that case.
     */
    private FileItem singleFile;

    private FileSystem fileSystem;

    private List<FileItem> selectedFiles;

    private String title;

    private View dialogView;

    private TextView sizeText;

    private TextView contentsText;

    /**
     * The list must not be null, since its size is read at once.
     */
    public void setFiles(Context context, FileSystem fileSystem, List<FileItem> files) {
        this.fileSystem = fileSystem;
        selectedFiles = files;
        singleSelection = files.size() == 1;

        if (singleSelection) {
            singleFile = selectedFiles.get(0);
            title = singleFile.getName();
        } else {
            title = context.getResources().getQuantityString(R.plurals.num_items_plurals, files.size(), files.size());
        }
    }

    @Override
    public void initArguments() {
        super.initArguments();
    }

    @Override
    public Dialog createDialog() {
        // The permission text and thumbnail loader use this context, so they work only once
        // createDialog has run.
        appContext = getActivity().getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_properties, null);

        sizeText = (TextView) dialogView.findViewById(R.id.file_size);

        contentsText = (TextView) dialogView.findViewById(R.id.file_contents);

        AlertDialog d = builder.setView(dialogView)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .create();

        d.setCanceledOnTouchOutside(true);

        if (singleSelection) {
            // A placeholder icon is set first. showFileDetails then replaces it with the file's
            // own icon.
            d.setIcon(R.drawable.transparent);
            showFileDetails(d);
        } else {
            loadFolderStats(d);
        }

        return d;
    }

    private int getFileTypeRes() {
        return singleFile.isDirectory() ? R.string.filetype_folder : R.string.filetype_file;
    }

    /**
     * Each granted permission label is followed by a space, so read plus write gives "<read>
     * <write> " with a trailing space. Neither permission gives an empty string.
     */
    private String getPermissionText() {
        StringBuilder permissionText = new StringBuilder();

        if (singleFile.canRead()) {
            permissionText.append(appContext.getString(R.string.permission_read) + " ");
        }

        if (singleFile.canWrite()) {
            permissionText.append(appContext.getString(R.string.permission_write) + " ");
        }

        return permissionText.toString();
    }

    private int getHiddenLabelRes() {
        return singleFile.isHidden() ? R.string.hidden_yes : R.string.hidden_no;
    }

    private String getPath() {
        return singleFile.getPath();
    }

    /**
     * Gates the media section in showFileDetails, where the file is cast to LocalFileInfo.
     */
    private boolean isMediaFile() {
        return StorageLocation2.isIndexed(singleFile.getLocation());
    }

    /**
     * A null list shows an error toast if an activity exists. No context means nothing is shown.
     * Otherwise the per-file rows are hidden, the contents row is shown, and counting starts in
     * the background.
     */
    private void loadFolderStats(final AlertDialog dialog) {
        if (selectedFiles == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_file_load, Toast.LENGTH_LONG).show();
            }

            return;
        }

        if (getContext() == null) {
            return;
        }

        // Acquire and release bracket only the start of the count task. release runs as soon as
        // executeParallel returns, not when counting ends.
        fileSystem.acquire();

        dialogView.findViewById(R.id.type_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.date_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.permission_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.hidden_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.path_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);

        FileCountTask fileCountTask = new FileCountTask(fileSystem, selectedFiles, false, new FileCountTask.ProgressListener() {
            @Override
            public void onProgress(int fileCount, int folderCount, long totalSize) {
                // Progress can arrive after the dialog is closed, so updates are skipped once the
                // dialog, context or attachment is gone.
                if (FilePropertiesDialog.this.getDialog() == null || FilePropertiesDialog.this.getContext() == null || !FilePropertiesDialog.this.isAdded()) {
                    return;
                }

                String fileCountString = FilePropertiesDialog.this.getString(R.string.file_count, new Object[]{fileCount, folderCount});
                String sizeText = FileUtils.formatSize(FilePropertiesDialog.this.getContext(), totalSize);

                FilePropertiesDialog.this.sizeText.setText(sizeText);
                contentsText.setText(fileCountString);
            }

            // Completion changes nothing, so the texts keep the last values from onProgress.
            @Override
            public void onComplete(int fileCount, int folderCount, long totalSize, Map<String, FileCountTask.CountResult> fileCounts) {
                // Do nothing
            }
        });

        fileCountTask.executeParallel();

        fileSystem.release();
    }

    /**
     * Uses the same guards as loadFolderStats: a null list gives a toast, and no context means the
     * method returns without filling anything.
     */
    private void showFileDetails(AlertDialog dialog) {
        if (selectedFiles == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_file_load, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (getContext() == null) {
            return;
        }

        fileSystem.acquire();

        TextView fileTypeText = (TextView) dialogView.findViewById(R.id.file_type);
        fileTypeText.setText(getFileTypeRes());

        TextView fileDateText = (TextView) dialogView.findViewById(R.id.file_date);
        fileDateText.setText(singleFile.formatDateTime(null, null));

        TextView filePermissionText = (TextView) dialogView.findViewById(R.id.file_permissions);
        filePermissionText.setText(getPermissionText());

        TextView fileHiddenText = (TextView) dialogView.findViewById(R.id.file_hidden);
        fileHiddenText.setText(getHiddenLabelRes());

        TextView filePathText = (TextView) dialogView.findViewById(R.id.file_path);
        filePathText.setText(getPath());

        // Consumes the first long press, then posts a runnable. It removes this listener, selects
        // all path text, and long-clicks again so the TextView's default long-click handling runs,
        // then restores the listener. The cast needs the path text to be Spannable.
        filePathText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final TextView tv = (TextView) v;
                final View.OnLongClickListener listener = this;
                tv.post(new Runnable() {
                    @Override
                    public void run() {
                        tv.setOnLongClickListener(null);
                        Selection.selectAll((Spannable) tv.getText());
                        tv.performLongClick();
                        tv.setOnLongClickListener(listener);
                    }
                });
                return true;
            }
        });

        int previewSize = AppUtils.dpToPx(appContext, 32);

        Drawable drawable = singleFile.getIcon();

        // A bitmap icon is center-cropped to a previewSize square. A BitmapDrawable with no bitmap
        // leaves the placeholder icon. Any other drawable is used as it is.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(bitmap, previewSize, previewSize);
                dialog.setIcon(new BitmapDrawable(getContext().getResources(), scaledBitmap));
            }
        } else {
            dialog.setIcon(singleFile.getIcon());
        }

        // Load thumbnail for current file
        ThumbnailLoader thumbnailLoader = new ThumbnailLoader(appContext, fileSystem);
        thumbnailLoader.loadThumbnailInto(singleFile, dialog, previewSize);

        // Update file size content
        if (singleFile.isDirectory()) {
            sizeText.setText(singleFile.getSizeText(true));
        } else {
            if (singleFile.getSize() == 0l) {
                sizeText.setText(singleFile.getSizeText(true));
            } else {
                String exactSize = NumberFormat.getInstance().format(singleFile.getSize());
                sizeText.setText(getString(R.string.file_size, new Object[]{singleFile.getSizeText(true), exactSize}));
            }
        }

        // Update media information for file
        if (!singleFile.isDirectory() && isMediaFile()) {
            LocalFileInfo lFile = (LocalFileInfo) singleFile;
            FileCategory2 category = singleFile.getCategory();

            if (category != null) {
                if (category == FileCategory2.IMAGE) {
                    dialogView.findViewById(R.id.dialog_file_properties_ll_resolution).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.dialog_file_properties_tv_resolution)).setText(lFile.getImageResolution());
                } else if (category == FileCategory2.VIDEO) {
                    dialogView.findViewById(R.id.dialog_file_properties_ll_resolution).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.dialog_file_properties_tv_resolution)).setText(lFile.getVideoResolution());
                    dialogView.findViewById(R.id.dialog_file_properties_ll_duration).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.dialog_file_properties_tv_duration)).setText(lFile.getMediaDuration());
                } else if (category == FileCategory2.AUDIO) {
                    dialogView.findViewById(R.id.dialog_file_properties_ll_duration).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.dialog_file_properties_tv_duration)).setText(lFile.getMediaDuration());
                }
            }
        }

        // If the selected file is a folder we need to load its contents
        // Otherwise the job is done
        if (singleFile.isDirectory()) {
            // The folder is wrapped in a one-item list for FileCountTask. As counts arrive, its
            // onProgress overwrites the size text set above with the counted total size.
            dialogView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);

            List<FileItem> singleFiles = new ArrayList<>();
            singleFiles.add(singleFile);

            FileCountTask fileCountTask = new FileCountTask(fileSystem, singleFiles, false, new FileCountTask.ProgressListener() {

                @Override
                public void onComplete(int totalFileCount, int totalFolderCount, long totalFilesSize, Map<String, FileCountTask.CountResult> fileCounts) {
                    // Do nothing
                }

                @Override
                public void onProgress(int fileCount, int folderCount, long totalSize) {
                    if (FilePropertiesDialog.this.getDialog() == null || FilePropertiesDialog.this.getContext() == null || !FilePropertiesDialog.this.isAdded()) {
                        return;
                    }

                    String fileCountString = FilePropertiesDialog.this.getString(R.string.file_count, new Object[]{fileCount, folderCount});
                    String sizeText = FileUtils.formatSize(FilePropertiesDialog.this.getContext(), totalSize);

                    FilePropertiesDialog.this.sizeText.setText(sizeText);
                    contentsText.setText(fileCountString);
                }
            });

            fileCountTask.executeParallel();
        }

        fileSystem.release();
    }

}
