/*
 * Lets the user pick a destination folder by browsing storage, then hands the chosen folder to a
 * PathSelectedListener. The dialog has two modes keyed on the current StoragePath: while its type
 * is LOCAL the list shows storage roots, and otherwise it shows the folders of the chosen storage.
 * Picking a root resolves its path on a background PathResolveTask, whose result starts a
 * FolderListTask. That task lists, filters and sorts the children, then updates the selected
 * folder, the path bar and the confirm button. Each task acquires the file system before running
 * and releases it when it finishes or is cancelled.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.smart.StorageLocation2;
import com.manager.smart.ViewSettings;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.SortOrder;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.icon.LocationIcons;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExtractPathDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Receives the folder that is shown when the confirm button is pressed.
     */
    public interface PathSelectedListener {
        void onFolderSelected(FileItem item);
    }

    private RelativeLayout currentPathLayout;
    private ListView directoryList;
    private ImageButton upButton;
    private TextView currentPathText;
    private TextView currentLocationText;
    private TextView emptyText;
    private ProgressBar progressBar;

    private List<FileItem> folderItems;
    /**
     * The folder whose contents are listed, or null while the storage list is shown. The up button
     * and the confirm button both act on it.
     */
    private FileItem selectedFolder;
    /**
     * Null while the storage list is shown; set from ViewerCache when a storage is chosen.
     */
    private FileSystem fileSystem;
    /**
     * A LOCAL type here means the storage list is shown rather than a folder.
     */
    private StoragePath location;
    private PathSelectedListener listener;

    /**
     * Starting a new task of either kind cancels the previous one of that kind, so the latest
     * request wins.
     */
    private FolderListTask folderTask;
    private PathResolveTask pathTask;

    private LocationAdapter locationAdapter;
    private FolderAdapter folderAdapter;

    @Override
    public void initArguments() {
        super.initArguments();
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        RelativeLayout rootView = (RelativeLayout)LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_choose_extract_path, null);

        currentPathLayout = (RelativeLayout)rootView
                .findViewById(R.id.dialog_choose_extract_path_rl_current_path);
        directoryList = (ListView)rootView.findViewById(R.id.dialog_choose_extract_path_lv_directory);
        upButton = (ImageButton)rootView.findViewById(R.id.dialog_choose_extract_path_ib_up);
        currentPathText = (TextView)rootView
                .findViewById(R.id.dialog_choose_extract_path_tv_current_path);
        currentLocationText = (TextView)rootView
                .findViewById(R.id.current_location);
        emptyText = (TextView)rootView.findViewById(R.id.dialog_choose_extract_path_tv_empty);
        progressBar = (ProgressBar)rootView.findViewById(
                R.id.dialog_choose_extract_path_pb_loading);

        // default to the local storage list
        location = StoragePath.of(StorageLocation2.LOCAL, 0);
        // The folder adapter wraps this same list, so clearing or filling it and then calling
        // notifyDataSetChanged updates the rows.
        folderItems = new ArrayList<>();
        folderAdapter = new FolderAdapter(getActivity(), folderItems);

        directoryList.setOnItemClickListener(this);
        currentPathLayout.setVisibility(View.GONE); // hide by default
        // The storage list is built once each time the dialog is created.
        locationAdapter = new LocationAdapter(getActivity(), buildLocationList());

        builder.setPositiveButton(R.string.dialog_button_extract_here, new SingleClickListener() {
            @Override
            public void onAction(DialogInterface dialog, int which) {
            // listener must be set through setListener before this button is pressed. The button
            // is enabled only for a writable folder.
            listener.onFolderSelected(selectedFolder);

            dismissAllowingStateLoss();
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up one level unless the current folder is the storage root. At the root,
                // or when no folder is loaded, it returns to the storage list instead. For
                // example, inside a folder under the root it opens that folder's parent, while at
                // the root itself the storage list comes back with confirm disabled.
                if (selectedFolder != null
                        && location.getRootPath() != null &&
                        !location.getRootPath().equals(selectedFolder.getPath())) {
                    openPath(selectedFolder.getParentPath());
                } else {
                    setLocation(StoragePath.of(StorageLocation2.LOCAL, 0));
                    updateConfirmButton((LocalFileInfo) null);
                }
            }
        });

        // Cancel has no listener, so it just closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(rootView).setTitle(R.string.dialog_title_choose_extract_path);

        AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // populate the list
        if (getDialog() != null) {
            // DialogFragment shows its dialog in super.onStart, so the AlertDialog's positive
            // button exists by now and can be disabled. Reapplying the location on every start
            // keeps the list adapter in line with it.
            setLocation(location);
            updateConfirmButton((LocalFileInfo)null);
        }
    }

    /**
     * Null paths are ignored; otherwise any pending resolve is cancelled so that only the latest
     * path goes on to be listed.
     */
    private void openPath(final String path) {
        if (path != null) {
            if (pathTask != null && !pathTask.isCancelled())
                pathTask.cancel();

            // Uses the fileSystem of the current location, so setLocation must already have run
            // for a non-LOCAL storage.
            pathTask = new PathResolveTask(fileSystem, path);
            pathTask.executeSerial();
        }
    }

    private void loadFolder(FileItem folder) {
        // Only directories are opened; tapping a plain file does nothing.
        if (folder.isDirectory()) {
            if (folderTask != null && !folderTask.isCancelled())
                folderTask.cancel();

            showProgress();

            folderTask = new FolderListTask(fileSystem, folder);
            folderTask.executeSerial();
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void setListener(PathSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Switching to a LOCAL type resets everything the folder view set up. Any other type fetches
     * the file system cached for that StoragePath and shows the folder adapter and the path bar.
     */
    private void setLocation(StoragePath location) {
        this.location = location;

        /* set the location to properly initialized field */
        if (location.getType() == StorageLocation2.LOCAL) {
            fileSystem = null;
            directoryList.setAdapter(locationAdapter); // change list
            currentPathLayout.setVisibility(View.GONE); // Hide extra button
            currentPathText.setText(""); // Reset current text
            currentLocationText.setText(""); // Reset current location
            folderItems.clear(); // Clear folder item list
        } else {

            fileSystem = ViewerCache.getViewerForKey(this.location);
            directoryList.setAdapter(folderAdapter);
            currentPathLayout.setVisibility(View.VISIBLE); // Show extra button
        }
    }

    /**
     * Enables confirm only when a folder is given, it maps to a java.io.File, and that file
     * reports canWrite. A null folder (for example, on the storage list) or a read-only directory
     * leaves the button disabled.
     */
    private void updateConfirmButton(LocalFileInfo file) {
        if (getDialog() != null) {
            if (file == null) {
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            } else {
                File realFile = file.getFile();
                if (realFile != null && realFile.canWrite()) {
                    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        }
    }

    /**
     * Shows either the list or the empty-text view, never both.
     */
    private void setEmptyState(boolean empty) {
        if (empty) {
            directoryList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            directoryList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Pending tasks are cancelled so they don't update views after the dialog is gone; their
        // onCancelled still releases the file system.
        if (folderTask != null && !folderTask.isCancelled())
            folderTask.cancel();
        if (pathTask != null && !pathTask.isCancelled())
            pathTask.cancel();

        super.onDestroy();
    }

    /**
     * Main storage and downloads are always listed. The SD card is added between them only when
     * LocalManager reports secondary storage after refreshing, so the list has two or three
     * entries.
     */
    private List<StoragePath> buildLocationList() {
        List<StoragePath> locations = new ArrayList<>();
        locations.add(StoragePath.mainStorage);

        LocalManager.getInstance().refreshAll();

        if (LocalManager.getInstance().isSecondaryAvailable())
            locations.add(StoragePath.sdCard);
        locations.add(StoragePath.download);

        return locations;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In storage-list mode a tap picks a storage and opens its root; in folder mode it opens
        // the tapped folder.
        if (location.getType() == StorageLocation2.LOCAL) {
            StoragePath selected = locationAdapter.getItem(position);
            setLocation(selected);
            openPath(selected.getRootPath());
        } else {
            loadFolder(folderAdapter.getItem(position));
        }
    }

    /**
     * Turns a path string into a FileItem in the background, then loads that folder on the UI
     * thread.
     */
    private class PathResolveTask extends PriorityAsyncTask<Void, Void, FileItem> {
        FileSystem fileSystem;
        private String folderPath;

        public PathResolveTask(FileSystem fileSystem, String entryPath) {
            super(Priority.HIGHER);
            this.fileSystem = fileSystem;
            this.folderPath = entryPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fileSystem.acquire();
        }

        @Override
        protected FileItem doInBackground(Void... params) {
            FileItem file = null;
            try {
                // A StorageException leaves the result null, and onPostExecute then does nothing
                // beyond releasing the file system.
                file = fileSystem.getFile(folderPath);
            } catch (StorageException e) {
            }

            return file;
        }

        @Override
        protected void onPostExecute(FileItem result) {
            fileSystem.release();
            if (result != null) {
                loadFolder(result);
            }
        }

        @Override
        protected void onCancelled(FileItem fileItem) {
            fileSystem.release();
        }
    }


    /**
     * Lists one folder in the background and applies the listing to the dialog's views.
     */
    private class FolderListTask extends PriorityAsyncTask<Void, Void, List<FileItem>> {
        private FileSystem fileSystem;
        private FileItem folder;
        private Context context;
        /**
         * Set in doInBackground when listing fails, and read in onPostExecute to choose the error
         * message.
         */
        private StorageException error;

        public FolderListTask(FileSystem fileSystem, FileItem folder) {
            super(PriorityAsyncTask.Priority.HIGHER);
            this.folder = folder;
            this.fileSystem = fileSystem;
            this.context = fileSystem.getContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fileSystem.acquire();
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            List<FileItem> list = null;

            try {
                // Reads the outer location at run time, so a switch back to LOCAL leaves the list
                // null. The listing is filtered by that location's show-hidden setting and sorted
                // in the NameUp order.
                if (location.getType() != StorageLocation2.LOCAL) {
                    if (folder != null) {
                        // get the listing
                        list = FileUtils.sortFiles(FileUtils.filterFiles(fileSystem.listFiles(folder),
                                null, ViewSettings.isShowHidden(getActivity(), location.getType(),
                                        location.getIndex(), false),
                                true), SortOrder.fromName("NameUp"));
                    }
                }
            } catch (PermissionException e) {
                e.printStackTrace();
                error = e;
            } catch (StorageException e) {
                e.printStackTrace();
                error = e;
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<FileItem> result) {
            fileSystem.release();

            // A result that arrives after the user has returned to the storage list is dropped,
            // and the storage list stays in place.
            if (location.getType() == StorageLocation2.LOCAL) {
                selectedFolder = null;
                directoryList.setAdapter(locationAdapter);
            } else {
                // selectedFolder changes only when a listing finishes, even a failed one, so the
                // up and confirm buttons act on the last folder attempted.
                selectedFolder = folder;

                if (result != null) {
                    folderItems.clear();
                    folderItems.addAll(result);

                    // feed list view
                    folderAdapter.notifyDataSetChanged();
                    // Scrolls back to the top so a new folder isn't shown at the old scroll
                    // position.
                    directoryList.setSelectionAfterHeaderView();

                    // Displays the path relative to the storage base ("/" for the base itself).
                    String path = PathUtils.toRelativePath(selectedFolder.getStoragePath(),
                            selectedFolder.getPath(), true);
                    // This local String shadows the location field, so the field is reached
                    // through ExtractPathDialog.this.
                    String location = ExtractPathDialog.this.location.getType().getTitle(context);
                    currentLocationText.setText(location);
                    currentPathText.setText(path);

                    if (folderItems.size() > 0) {
                        setEmptyState(false);
                    } else {
                        setEmptyState(true);
                    }
                } else {
                    // A failed or skipped listing shows the empty view. Only cloud providers also
                    // get a toast: access denied for a PermissionException, and a network hint for
                    // anything else.
                    setEmptyState(true);

                    if (StorageLocation2.isCloudProvider(location.getType())) {
                        if (error instanceof PermissionException) {
                            Toast.makeText(ExtractPathDialog.this.getActivity(),
                                    R.string.error_access_denied, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ExtractPathDialog.this.getActivity(),
                                    R.string.error_check_network, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            // do not forget to update
            updateConfirmButton((LocalFileInfo) folder);
            // The progress bar that loadFolder shows is hidden only here, when a listing
            // completes.
            hideProgress();
        }

        @Override
        protected void onCancelled(List<FileItem> result) {
            // Releases the file system acquired in onPreExecute when the task is cancelled instead
            // of completing.
            fileSystem.release();
        }
    }

    /**
     * Shows each storage root with its small icon and type title, reusing row views through a
     * holder kept in the view tag.
     */
    private class LocationAdapter extends ArrayAdapter<StoragePath> {
        private Context context;

        public LocationAdapter(Context context, List<StoragePath> objects) {
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StoragePath item = getItem(position);
            LocationViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.choose_path_item, parent, false);
                holder = new LocationViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LocationViewHolder) convertView.getTag();
            }
            holder.bind(item);

            return convertView;
        }

        class LocationViewHolder {
            private TextView pathText;
            private ImageView icon;

            public LocationViewHolder(View view) {
                bindViews(view);
            }

            private void bindViews(View view) {
                icon = (ImageView)view.findViewById(R.id.choose_path_item_iv_icon);
                pathText = (TextView)view.findViewById(R.id.choose_path_item_iv_path);
            }

            void bind(StoragePath item) {
                // A null item leaves the row as it was.
                if(item != null) {
                    icon.setImageResource(LocationIcons.getSmallIconRes(item.getType(), null));
                    pathText.setText(item.getType().getTitle(LocationAdapter.this.context));
                }
            }
        }
    }

    /**
     * Shows folder entries with their icon and display name, using the same row layout as the
     * storage list.
     */
    private class FolderAdapter extends ArrayAdapter<FileItem> {
        private Context context;

        public FolderAdapter(Context context, List<FileItem> objects) {
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItem item = getItem(position);
            FolderViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.choose_path_item, parent, false);
                holder = new FolderViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (FolderViewHolder) convertView.getTag();
            }
            holder.bind(item);

            return convertView;
        }

        class FolderViewHolder {
            private ImageView icon;
            private TextView nameText;
            private String lastName;

            public FolderViewHolder(View view) {
                bindViews(view);
            }

            private void bindViews(View view) {
                icon = (ImageView)view.findViewById(R.id.choose_path_item_iv_icon);
                nameText = (TextView)view.findViewById(R.id.choose_path_item_iv_path);
            }

            void bind(FileItem item) {
                if (item != null) {
                    // A row is rebound only when the item's name differs from the name it last
                    // showed. A recycled row given an item with the same name therefore keeps its
                    // previous icon, text and dimming.
                    if (lastName == null || !lastName.equals(item.getName())) {
                        lastName = item.getName();
                        icon.setImageDrawable(item.getIcon());
                        nameText.setText(item.getDisplayName());

                        // set dimmed
                        setDimmed(icon, item.isHidden());
                    }
                }
            }

            private void setDimmed(ImageView imageView, boolean hidden) {
                // Hidden items are drawn at half opacity; all others are fully opaque.
                if (hidden)
                    imageView.setAlpha(0.5f);
                else
                    imageView.setAlpha(1.0f);
            }
        }
    }
}
