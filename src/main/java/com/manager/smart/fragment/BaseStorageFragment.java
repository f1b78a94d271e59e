package com.manager.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.smart.Analytics;
import com.manager.smart.BrowseOptions;
import com.manager.smart.StorageLocation2;
import com.manager.smart.ViewSettings;
import com.manager.smart.activity.BaseActivity;
import com.manager.smart.bookmark.Bookmark;
import com.manager.smart.bookmark.BookmarkManager;
import com.manager.smart.bookmark.HistoryManager;
import com.manager.smart.cache.FileListCache;
import com.manager.smart.dialog.BottomSheetOptionsDialog;
import com.manager.smart.dialog.CompressNameDialog;
import com.manager.smart.dialog.ExtractDialog;
import com.manager.smart.dialog.ExtractPathDialog;
import com.manager.smart.dialog.FileNameInputDialog;
import com.manager.smart.dialog.FilePropertiesDialog;
import com.manager.smart.dialog.FileRenameDialog;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.NamedTask;
import com.manager.smart.search.SearchTask;
import com.manager.smart.smb.ActivityCallbacks;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileTypes;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.IntentHelper;
import com.manager.smart.smb.IntentHelper2;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.dialog.OpenAsDialog;
import com.manager.smart.provider.MyFileProvider;
import com.manager.smart.service.MediaHttpHandler;
import com.manager.smart.service.ServerPortStore;
import com.manager.smart.smb.ArchiveEntry;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.task.OperationBuilder;
import java.io.IOException;
import java.util.Collections;
import com.manager.smart.smb.ArchiveFileItem;
import com.manager.smart.smb.FileCategory2;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.SortOrder;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.task.Command;
import com.manager.smart.task.CompressCommandFactory;
import com.manager.smart.task.DeleteCommand;
import com.manager.smart.task.DownloadTaskBuilder;
import com.manager.smart.task.PasteManager;
import com.manager.smart.task.PendingCommand;
import com.manager.smart.task.RenameBuilder;
import com.manager.smart.task.RestoreBuilder;
import com.manager.smart.thumbnail.ThumbnailLoader;
import com.manager.smart.user.AppPreferences;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.widget.BottomMenu;
import com.manager.smart.widget.FileListAdapter;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The file-list browser: lists one folder of a location's FileSystem in a list or a grid, goes
 * into folders and back through HistoryManager, sorts and filters by the location's ViewSettings,
 * and selects items with a selection toolbar and a bottom menu of actions. Each location fragment
 * tunes it through the hooks below; their defaults make the plain local browser.
 */
public abstract class BaseStorageFragment extends BaseFileFragment implements NamedTask {
    /**
     * Key of the folder shown, saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_PATH = "current_path";

    private StorageLocation2 location;
    /**
     * -1 means not read yet; getSelectionKey fills it in once.
     */
    private int locationKey = -1;
    /**
     * Acquired in onAttach and released in onDetach, so the same object must be held for that
     * whole span.
     */
    private FileSystem storage;

    // listing state
    private FileItem currentFile;
    private String currentPath;
    private List<FileItem> loadedFiles;
    /**
     * Paths of the items now listed, after filter and sort.
     */
    protected List<String> currentFiles = new ArrayList<String>();
    private final BrowseOptions browseOptions = new BrowseOptions();
    private SortOrder sortOrder;
    /**
     * -1 until readViewSettings runs. 2 means grid and any other value means list.
     */
    private int viewMode = -1;
    /**
     * Keeps the first listing to one per fragment, however often onStart runs.
     */
    private boolean loadStarted;
    private boolean loading;
    /**
     * The one listing whose result counts. Starting a new RefreshTask cancels this one.
     */
    private RefreshTask refreshTask;
    /**
     * Scroll position to restore once the folder being loaded is shown; -1 for the top.
     */
    private int pendingPosition = -1;
    private int pendingTop;
    /**
     * A file to open once its folder is listed (a home-screen shortcut to a file).
     */
    private String pendingOpenPath;
    /**
     * Streams remote audio and video to the player app, shared by every browser.
     */
    private static MediaHttpHandler mediaServer;
    private ExtractDialog.ExtractMode extractMode;
    private String extractArchivePath;
    private List<String> extractPaths;
    // search: the field, the search shown, and the folder's listing to show again after it
    private MenuItem searchItem;
    private SearchRun searchRun;
    /**
     * Holds the folder's listing while search results replace loadedFiles; endSearch puts it back.
     */
    private List<FileItem> folderFiles;

    // views
    private View rootView;
    private ListView listView;
    private GridView gridView;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    private TextView emptyText;
    private View retryButton;
    private View progressView;
    private Toolbar selectionToolbar;
    protected FileListAdapter fileList;
    private ThumbnailLoader thumbnailLoader;
    protected Breadcrumb breadcrumb;
    protected BottomMenu bottomMenu;

    // selection
    private final List<FileItem> selectedItems = new ArrayList<FileItem>();

    /**
     * The listener of every button of the selection bottom menu; the action goes to onMenuAction.
     */
    protected View.OnClickListener bottomMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bottom_menu_more) {
                // "more" opens the rest of the actions, the overflow of the selection toolbar.
                if (selectionToolbar != null) {
                    selectionToolbar.showOverflowMenu();
                }
                return;
            }
            // Actions get a copy of the selection, so clearing the selection afterwards does not
            // empty their list.
            onMenuAction(v.getId(), getSelectedItems(), false);
        }
    };

    /**
     * Shows the properties of the selection.
     */
    protected View.OnClickListener propertiesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onMenuAction(R.id.bottom_menu_properties, getSelectedItems(), false);
        }
    };

    // ===================================================================
    // Location
    // ===================================================================

    @Override
    public StorageLocation2 getViewerType() {
        // Read once from the "location" argument and then cached. It stays null when there are no
        // arguments.
        if (location == null && getArguments() != null) {
            location = (StorageLocation2) getArguments().getSerializable("location");
        }
        return location;
    }

    @Override
    public int getSelectionKey() {
        // Read once from the "location_key" argument; 0 when there is none.
        if (locationKey < 0) {
            locationKey = getArguments() != null ? getArguments().getInt("location_key", 0) : 0;
        }
        return locationKey;
    }

    /**
     * The FileSystem of the location, taken from ViewerCache on first use and held from attach
     * to detach.
     */
    public FileSystem getStorage() {
        if (storage == null) {
            // Cached, so acquire and release in onAttach and onDetach act on the same FileSystem.
            storage = ViewerCache.getViewerForKey(getStoragePath());
        }
        return storage;
    }

    /**
     * The folder now listed; null before the first listing.
     */
    public FileItem getCurrentFile() {
        return currentFile;
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Opens the folder at the path, remembering the one now shown for back.
     */
    @Override
    public void setCurrentPath(String path) {
        if (path == null) {
            return;
        }
        // History grows only when a folder is already shown and the new path differs. Reopening
        // the same path leaves the history alone.
        if (currentFile != null && !PathUtils.isSamePath(path, currentPath)) {
            addHistoryEntry();
        }
        openPath(path);
    }

    /**
     * The title of the location in the toolbar and the root of the path bar.
     */
    protected String getTitle() {
        return getViewerType().getTitle(getContext());
    }

    /**
     * The folder the listing starts in: the "path" argument when there is one, else the root of
     * the location.
     */
    protected String getStartPath() {
        if (getArguments() != null && getArguments().getString("path") != null) {
            return getArguments().getString("path");
        }
        return getStoragePath().getRootPath();
    }

    // NamedTask: told when the network state changes.

    @Override
    public String getName() {
        // The storage path's key is the name under which network-change notices reach this
        // fragment.
        return getStoragePath().getKey();
    }

    @Override
    public void execute() {
        // A network notice can arrive after the fragment left its activity, so it is ignored
        // unless the fragment is added.
        if (isAdded()) {
            reconnect();
        }
    }

    // ===================================================================
    // Lifecycle
    // ===================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(showsOptionsMenu());
        if (savedInstanceState == null) {
            // A new browser of the location starts with no folders to go back to.
            HistoryManager.getInstance(getStoragePath()).clearHistory();
        } else {
            // Made again from its saved state (the window was recreated): the folder it showed.
            currentPath = savedInstanceState.getString(STATE_PATH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this path after recreation, so onConnectResult resumes in that folder
        // instead of the start path.
        outState.putString(STATE_PATH, currentPath);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getStorage works here before onCreate because it reads only the arguments.
        getStorage().acquire();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_browser, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.list);
        gridView = (GridView) view.findViewById(R.id.grid);
        emptyView = view.findViewById(R.id.empty_view);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        retryButton = view.findViewById(R.id.retry_button);
        progressView = view.findViewById(R.id.progress);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        selectionToolbar = (Toolbar) view.findViewById(R.id.selection_toolbar);
        breadcrumb = new Breadcrumb((TextView) view.findViewById(R.id.pathbar));
        breadcrumb.setRootTitle(getTitle());
        breadcrumb.setVisible(isPathBarVisible());

        // The list and the grid are both set up. createAdapter gives the adapter to just the one
        // shown.
        setupList(listView);
        setupList(gridView);
        if (hasFooter()) {
            // Room under the last row, so the bottom menu does not cover it.
            View footer = new View(getActivity());
            footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.browser_footer_height)));
            // The footer goes only on the ListView, and before createAdapter sets an adapter.
            // Before KitKat, a ListView accepts footers only while it has no adapter.
            listView.addFooterView(footer, null, false);
        }

        swipeRefresh.setEnabled(isRefreshable());
        // Asks the list or grid now shown, so pull-to-refresh starts only when that view is at its
        // top.
        swipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                AbsListView list = getListView();
                return list != null && list.canScrollVertically(-1);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        selectionToolbar.setNavigationIcon(R.drawable.ic_close);
        selectionToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActionMode();
            }
        });
        selectionToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuAction(item.getItemId(), getSelectedItems(), true);
            }
        });

        View bottomMenuLayout = view.findViewById(R.id.bottom_menu_layout);
        bottomMenu = new BottomMenu((AppCompatActivity) getActivity(), bottomMenuLayout);
        onCreateBottomMenu(bottomMenuLayout);
        // The bottom menu stays hidden until something is selected.
        bottomMenu.setMenuVisibility(View.GONE);

        // The view settings must come first, because createAdapter uses viewMode.
        readViewSettings();
        createAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first listing starts once the fragment is shown; a subclass may hold it back in
        // loadWhenAuthorized until it has what it needs.
        if (!loadStarted) {
            // The flag is set before the call, so a later onStart never starts another first
            // listing.
            loadStarted = true;
            loadWhenAuthorized();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibilityChanged(hidden);
    }

    /**
     * Told when the fragment is hidden or shown again by the activity.
     */
    public void onVisibilityChanged(boolean hidden) {
        if (!hidden) {
            setTitleText(getTitle());
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        } else {
            // Hiding the fragment ends the selection, so the activity leaves selection mode.
            finishActionMode();
        }
    }

    @Override
    public void onDestroyView() {
        // The cancelled listing cannot replace refreshTask or a later listing after the view is
        // gone.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        loading = false;
        selectedItems.clear();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases what onAttach acquired. Nothing is released if no storage was ever obtained.
        if (storage != null) {
            storage.release();
        }
    }

    // ===================================================================
    // Connect and load
    // ===================================================================

    /**
     * Asks the location's storage for access (a sign-in for a remote one) and then lists the
     * start folder; the answer comes to onConnectResult.
     */
    protected void loadWhenAuthorized() {
        // The empty list shows the progress wheel while sign-in and connection run.
        setBusy(true);
        getStorage().sync(getActivity(), this, new ActivityCallbacks.LoginCallback() {
            @Override
            public void onStart() {
                setBusy(true);
            }

            @Override
            public void onResult(boolean success, Object value) {
                onConnectResult(success, value);
            }
        });
    }

    /**
     * Told whether the storage could be reached; by default the listing goes on from the folder
     * shown, or from the start path.
     */
    protected void onConnectResult(boolean success, Object result) {
        if (isAdded()) {
            // After recreation or a reconnect, the listing resumes in the folder shown. It uses
            // the start path only when no folder was shown yet.
            finishConnect(success, result, currentPath != null ? currentPath : getStartPath());
        }
    }

    /**
     * Lists the folder at path once the storage is reached; when it could not be reached the
     * location is closed.
     */
    protected void finishConnect(boolean success, Object result, String path) {
        if (success) {
            if (path != null) {
                openPath(path);
            } else {
                // Runs only when a subclass passes a null path.
                loadContent();
            }
        } else {
            setBusy(false);
            if (getActivity() != null) {
                // A String result is shown as the message. Any other result gets the generic
                // connection-failed text.
                String text = result instanceof String ? (String) result
                        : getString(R.string.msg_connection_failed, getViewerType().getTitle(getContext()));
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
            // A location that cannot be reached is closed.
            finishSelf("on_connect_result");
        }
    }

    /**
     * Connects again, after the network came back.
     */
    public void reconnect() {
        loadWhenAuthorized();
    }

    /**
     * Lists the folder shown again, or the start folder when none is shown yet.
     */
    public void loadContent() {
        if (currentPath == null) {
            openPath(getStartPath());
        } else {
            startLoadingTask();
        }
    }

    /**
     * Starts the background listing of the folder shown.
     */
    public void startLoadingTask() {
        RefreshTask task = new RefreshTask();
        // fresh bypasses the listing cache and refills it.
        task.fresh = true;
        task.execute(currentPath);
    }

    private void openPath(String path) {
        // Unlike startLoadingTask, this listing may come from the cache.
        new RefreshTask().execute(path);
    }

    /**
     * Reads the view settings again and lists the folder shown again.
     */
    @Override
    public void refresh() {
        if (getView() == null) {
            return;
        }
        int oldViewMode = viewMode;
        readViewSettings();
        // The folder shown is put into the list of the new view (or again in the new order) at
        // once, and then listed again.
        refreshList(oldViewMode != viewMode);
        // With no folder shown yet, there is nothing to list again.
        if (currentPath != null) {
            startLoadingTask();
        }
    }

    private void readViewSettings() {
        Context context = getContext();
        viewMode = ViewSettings.getViewType(context, getViewerType(), getSelectionKey(), false);
        sortOrder = getDefaultSort(context);
        browseOptions.setShowHidden(ViewSettings.isShowHidden(context, getViewerType(), getSelectionKey(), false));
    }

    /**
     * The order of the list: the sort the user chose for the location, or the location's own.
     */
    protected SortOrder getDefaultSort(Context context) {
        return SortOrder.fromName(ViewSettings.getSortType(context, getViewerType(), getSelectionKey(), false));
    }

    /**
     * Lists one folder off the main thread. Without a path the folder shown is listed again.
     */
    protected class RefreshTask extends PriorityAsyncTask<String, Void, List<FileItem>> {
        private FileItem folder;
        private StorageException error;
        /**
         * Lists from the storage rather than from the listing cache, and caches the new listing.
         */
        boolean fresh;

        public RefreshTask() {
            super(PriorityAsyncTask.Priority.HIGHER);
        }

        public void execute(String... paths) {
            if (refreshTask != null) {
                refreshTask.cancel();
            }
            refreshTask = this;
            // Runs on the parallel pool, so a cancelled earlier listing may still be working in
            // the background.
            executeParallel(paths);
        }

        @Override
        protected void onPreExecute() {
            loading = true;
            setBusy(true);
        }

        @Override
        protected List<FileItem> doInBackground(String... params) {
            // Null or empty params fall back to the folder shown. Note that currentPath is read
            // here on the background thread.
            String path = params != null && params.length > 0 && params[0] != null ? params[0] : currentPath;
            try {
                folder = getStorage().getFile(path);
                if (fresh) {
                    List<FileItem> list = getStorage().listChildren(folder);
                    // The fresh listing is cached, so later non-fresh listings of this folder see
                    // it.
                    FileListCache.getInstance().putFileList(folder, list);
                    return list;
                }
                return getStorage().listFiles(folder);
            } catch (StorageException e) {
                // The error is kept for onPostExecute; a null result marks the failure.
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<FileItem> result) {
            // An older task that finishes late does not clear the newer task's slot.
            if (refreshTask == this) {
                refreshTask = null;
            }
            loading = false;
            // With the view gone, the result is dropped and currentPath stays unchanged.
            if (getView() == null) {
                return;
            }
            setBusy(false);
            if (result == null) {
                // A failed load also drops the scroll position that a back navigation queued.
                pendingPosition = -1;
                showError(error);
                return;
            }
            // This is computed before currentPath is overwritten just below.
            boolean folderChanged = currentPath == null || !PathUtils.isSamePath(currentPath, folder.getPath());
            currentFile = folder;
            currentPath = folder.getPath();
            loadedFiles = result;
            if (folderChanged) {
                // The selection ends only when the folder changes. Listing the same folder again
                // keeps it, less the items that refreshList finds gone.
                finishActionMode();
            }
            refreshList(false);
            // The pending file is used once, even if this folder does not contain it.
            if (pendingOpenPath != null) {
                String path = pendingOpenPath;
                pendingOpenPath = null;
                for (FileItem item : result) {
                    if (PathUtils.isSamePath(path, item.getPath())) {
                        onFileClicked(item);
                    }
                }
            }
            // History and the activity hear only of a new folder, not of a re-listing.
            if (folderChanged && isDirectoryScreen()) {
                HistoryManager.getInstance(getStoragePath()).addToHistory(getAppContext(), folder);
                getBaseActivity().onFolderOpened(getStoragePath(), folder.getPath());
            }
        }
    }

    private void showError(StorageException error) {
        if (getActivity() == null) {
            return;
        }
        String message = error != null && error.getMessage() != null ? error.getMessage() : getString(R.string.error_loading);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        // The empty view shows the error only when nothing was ever listed. Otherwise the old
        // listing stays, and the toast alone reports the error.
        if (currentFile == null) {
            emptyText.setText(R.string.error_loading);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the loaded folder into the list again after the filter and sort, keeping the
     * selection of the items still listed. With adapterChanged the adapter is made anew first.
     */
    public void refreshList(boolean adapterChanged) {
        if (getView() == null) {
            return;
        }
        if (adapterChanged || fileList == null) {
            createAdapter();
        }
        List<FileItem> files = FileUtils.filterFiles(loadedFiles, null, browseOptions.getShowHidden(), false);
        files = FileUtils.sortFiles(files, sortOrder);
        if (files == null) {
            files = new ArrayList<FileItem>();
        }

        // With notifications off, clear and addAll cause one change notice instead of one per
        // call.
        fileList.setNotifyOnChange(false);
        fileList.clear();
        fileList.addAll(files);
        fileList.notifyDataSetChanged();

        // A new list replaces the old one, so a list handed out before keeps the old paths.
        currentFiles = new ArrayList<String>();
        for (FileItem item : files) {
            currentFiles.add(item.getPath());
        }

        // Items no longer listed drop out of the selection.
        List<FileItem> kept = new ArrayList<FileItem>();
        // Items are matched by path, because a reload gives new FileItem objects.
        for (FileItem item : selectedItems) {
            if (currentFiles.contains(item.getPath())) {
                kept.add(item);
            }
        }
        selectedItems.clear();
        selectedItems.addAll(kept);
        AbsListView list = getListView();
        list.clearChoices();
        // Checked rows are set by index in the filtered and sorted order, which matches the
        // adapter positions.
        for (int i = 0; i < files.size(); i++) {
            if (isSelected(files.get(i))) {
                list.setItemChecked(i, true);
            }
        }
        onSelectionChanged();

        // The scroll position is applied once. The list also restores the pixel offset; the grid
        // has no offset.
        if (pendingPosition >= 0) {
            if (list == listView) {
                listView.setSelectionFromTop(pendingPosition, pendingTop);
            } else {
                list.setSelection(pendingPosition);
            }
            pendingPosition = -1;
        }

        emptyText.setText(R.string.empty_folder);
        emptyView.setVisibility(files.isEmpty() && isEmptyViewVisible() ? View.VISIBLE : View.GONE);
        breadcrumb.setPath(getRelativePath());
        if (isVisible()) {
            setTitleText(getTitle());
        }
        // A new options menu would close the search field.
        if (getActivity() != null && searchRun == null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        updateBottomMenu();
    }

    /**
     * Example: with root "/storage/emulated/0" and path "/storage/emulated/0/Download", this gives
     * "/Download". A path outside the root is returned whole.
     */
    private String getRelativePath() {
        String root = getStoragePath().getRootPath();
        if (currentPath == null) {
            return "";
        }
        if (root != null && currentPath.startsWith(root)) {
            return currentPath.substring(root.length());
        }
        return currentPath;
    }

    private void createAdapter() {
        // The thumbnail loader is kept across adapter rebuilds, so a view-mode change reuses it.
        if (thumbnailLoader == null) {
            thumbnailLoader = new ThumbnailLoader(getActivity(), getStorage());
        }
        fileList = new FileListAdapter(getActivity(), new ArrayList<FileItem>(), getStorage(), thumbnailLoader,
                viewMode, new FileListAdapter.OnItemCheckListener() {
            @Override
            public void onItemChecked(int position) {
                toggleSelection(position);
            }
        }, isCheckable());
        if (showsFolderSize()) {
            fileList.enableSizes();
        }
        boolean grid = viewMode == 2;
        // Only one of the two views holds the adapter at a time.
        listView.setAdapter(grid ? null : fileList);
        gridView.setAdapter(grid ? fileList : null);
        listView.setVisibility(grid ? View.GONE : View.VISIBLE);
        gridView.setVisibility(grid ? View.VISIBLE : View.GONE);
    }

    private void setupList(AbsListView list) {
        // The views keep the checked states. selectedItems is the selection itself, and
        // refreshList rebuilds the checks from it.
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        list.setFastScrollEnabled(isFastScrollEnabled());
        final AdapterView.OnItemClickListener click = getItemClickListener();
        // hasContextMenu is read once, when the view is made.
        final AdapterView.OnItemClickListener longClick = hasContextMenu() ? getItemLongClickListener() : null;
        list.setOnItemClickListener(click);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (longClick == null) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
                longClick.onItemClick(parent, view, position, id);
                return true;
            }
        });
    }

    /**
     * The list or grid now shown.
     */
    protected AbsListView getListView() {
        return viewMode == 2 ? gridView : listView;
    }

    // ===================================================================
    // Item clicks and navigation
    // ===================================================================

    /**
     * A tap: in selection mode the item is selected or unselected, else a folder is opened and a
     * file is opened with its app.
     */
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While anything is selected, a tap toggles the item instead of opening it.
                if (!selectedItems.isEmpty()) {
                    toggleSelection(position);
                    return;
                }
                // The tap took the row's checked state; the selection decides it.
                ((AbsListView) parent).setItemChecked(position, false);
                FileItem item = fileList.getItem(position);
                if (item.isDirectory()) {
                    openFolder(item);
                } else {
                    onFileClicked(item);
                }
            }
        };
    }

    /**
     * A long press selects the item.
     */
    protected AdapterView.OnItemClickListener getItemLongClickListener() {
        return getSelectItemClickListener();
    }

    /**
     * A listener that selects or unselects the tapped item.
     */
    protected AdapterView.OnItemClickListener getSelectItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(position);
            }
        };
    }

    /**
     * Opens a file of the list: an image in the built-in viewer and a text file in the built-in
     * editor when the settings say so; remote audio and video are streamed to the player app; any
     * other remote file is first copied to its cache copy by a DownloadTask. The file (or its copy)
     * then goes to openCopy.
     */
    protected void onFileClicked(FileItem item) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        boolean onDevice = FileUtils.isLocalFile(item) || FileUtils.isArchiveFile(item) || item instanceof ArchiveEntry;
        // During a content pick, the built-in viewer, the editor and streaming are skipped, so
        // device files reach openCopy's pick result. Remote files are first downloaded.
        boolean pick = getBaseActivity().getPickRequest().isActive();
        if (!pick && FileTypes.isImageFile(item) && !FileTypes.isVideoOrAudio(item)
                && AppPreferences.isInternalImageViewerEnabled(context)) {
            List<FileItem> images = new ArrayList<FileItem>();
            // index is the tapped image's place among the images only. For [folder, a.jpg, b.txt,
            // c.jpg], tapping c.jpg gives images [a.jpg, c.jpg] and index 1.
            int index = 0;
            for (int i = 0; i < fileList.getCount(); i++) {
                FileItem file = fileList.getItem(i);
                if (file.getPath().equals(item.getPath())) {
                    index = images.size();
                }
                if (!file.isDirectory() && FileTypes.isImageFile(file) && !FileTypes.isVideoOrAudio(file)) {
                    images.add(file);
                }
            }
            startActivity(IntentHelper2.openImageViewer(context, getStoragePath(), currentPath, images, index));
        } else if (!pick && FileTypes.isPlainText(item) && AppPreferences.isInternalTextEditorEnabled(context)
                && (FileUtils.isLocalFile(item) || FileUtils.isArchiveFile(item))) {
            // A local file is passed as LocalFileInfo and an archive entry as ArchiveFileItem.
            startActivity(FileUtils.isLocalFile(item) ? IntentHelper2.openTextEditorForEntry(context, (LocalFileInfo) item)
                    : IntentHelper2.openTextEditor(context, (ArchiveFileItem) item));
        } else if (onDevice) {
            openCopy(item, false);
        } else if (!pick && FileTypes.isVideoOrAudio(item)) {
            streamMedia(item);
        } else {
            // Any other remote file is copied to the device first. openCopy then opens the copy
            // with isTemp set.
            OperationBuilder builder = OperationBuilder.create();
            builder.setup(getStorage(), Collections.singletonList(item), new Command.CommandListener() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onFinished(Command.CommandResult result, String message, String detailMessage, ArrayList<String> items) {
                    // The copy is opened only on success and only while the fragment is still
                    // added.
                    if (result == Command.CommandResult.SUCCESS && isAdded()) {
                        openCopy(item, true);
                    }
                }
            });
            onActionDone(builder, false);
        }
    }

    /**
     * A file whose data is on the device (isTemp: the cache copy of a remote one): a content pick
     * gets its content URI as the result; a zip opens in the archive viewer (read-only for a
     * copy); anything else goes to the app that views it.
     */
    private void openCopy(FileItem item, boolean isTemp) {
        if (getBaseActivity().getPickRequest().isActive()) {
            Intent result = new Intent();
            // An archive entry gets the URI of MyFileProvider; any other file gets the URI of its
            // file.
            result.setData(FileUtils.isArchiveFile(item) ? MyFileProvider.toUri((ArchiveFileItem) item)
                    : IntentHelper.fileUri(getActivity(), item.getFile()));
            // The read grant lets the picking app open the returned URI.
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        } else if (FileTypes.isZip(item) && !FileUtils.isArchiveFile(item) && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openArchive(item.getFile().getAbsolutePath(), isTemp || !FileUtils.isLocalFile(item));
        } else {
            IntentHelper2.startFragmentActivitySafely(this, createViewIntent(item, null), 0, false);
        }
    }

    /**
     * A view intent with the content URI of the file (mime null: the file's own type).
     */
    private Intent createViewIntent(FileItem item, String mime) {
        return FileUtils.isArchiveFile(item) ? IntentHelper2.createViewIntentForFile((ArchiveFileItem) item, mime)
                : IntentHelper2.createViewIntent(getActivity(), item, mime);
    }

    /**
     * Serves the remote file over HTTP on this device (MediaHttpHandler on the media port) and
     * hands its address to the player app.
     */
    private void streamMedia(FileItem item) {
        try {
            // The server starts once. While it runs, later streams only add this storage as a
            // session.
            if (mediaServer == null || !mediaServer.isAlive()) {
                mediaServer = new MediaHttpHandler(getStorage(), ServerPortStore.getMediaPort(getActivity()), null);
                mediaServer.start();
            } else {
                mediaServer.addSession(getStorage());
            }
        } catch (IOException e) {
            // If the server cannot start, no intent is sent.
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(new Uri.Builder().scheme("http").encodedAuthority("127.0.0.1:" + mediaServer.getListeningPort())
                .path(MediaHttpHandler.toFilePath(item)).build(), item.getMimeType());
        IntentHelper2.startFragmentActivitySafely(this, intent, 0, false);
    }

    /**
     * Opens the file at path once its folder, now being listed, is shown.
     */
    public void openWhenListed(String path) {
        // Must be set before the listing of the folder finishes; onPostExecute uses it and clears
        // it.
        pendingOpenPath = path;
    }

    /**
     * Goes into the folder; back comes to the folder now shown, at the same scroll position.
     */
    public void openFolder(FileItem folder) {
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            // Collapsing the search field runs endSearch, so the history entry below records the
            // folder view and not the search results.
            searchItem.collapseActionView();
        }
        addHistoryEntry();
        openPath(folder.getPath());
    }

    /**
     * Records the scroll position as the first visible position and its top offset, e.g. (12,
     * -30). handleBack restores it.
     */
    private void addHistoryEntry() {
        if (currentFile == null) {
            return;
        }
        AbsListView list = getListView();
        int position = list.getFirstVisiblePosition();
        View first = list.getChildAt(0);
        int top = first == null ? 0 : first.getTop();
        HistoryManager.getInstance(getStoragePath()).addEntry(currentFile, position, top);
    }

    /**
     * Back ends the selection first, then goes to the folder visited before, then up to the
     * parent folder; false at the root of the location.
     */
    @Override
    public boolean handleBack() {
        // Back works in this order: end the selection, close the search, pop the history, go to
        // the parent folder.
        if (!selectedItems.isEmpty()) {
            finishActionMode();
            return true;
        }
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
            return true;
        }
        HistoryManager.HistoryEntry entry = HistoryManager.getInstance(getStoragePath()).popEntry();
        if (entry != null && entry.getFile() != null) {
            // The start and end of the entry hold the position and top that addHistoryEntry
            // stored.
            pendingPosition = entry.getStart();
            pendingTop = entry.getEnd();
            openPath(entry.getFile().getPath());
            return true;
        }
        // The parent is opened only below the location's root. At the root, false lets the
        // activity handle back.
        if (currentFile != null && !PathUtils.isRootFile(currentFile) && currentFile.getParentPath() != null
                && !PathUtils.isSamePath(currentPath, getStoragePath().getRootPath())) {
            openPath(currentFile.getParentPath());
            return true;
        }
        return false;
    }

    // ===================================================================
    // Selection
    // ===================================================================

    private boolean isSelected(FileItem item) {
        for (FileItem selected : selectedItems) {
            if (selected.getPath().equals(item.getPath())) {
                return true;
            }
        }
        return false;
    }

    private void toggleSelection(int position) {
        // Positions past the adapter, such as the list footer, are ignored.
        if (!isSelectable() || fileList == null || position < 0 || position >= fileList.getCount()) {
            return;
        }
        FileItem item = fileList.getItem(position);
        boolean select = !isSelected(item);
        if (select && item.isDirectory() && !isFolderSelectable()) {
            // A folder that cannot be selected is unchecked again, because the tap already checked
            // its row.
            getListView().setItemChecked(position, false);
            return;
        }
        if (select) {
            if (!isMultiSelect()) {
                // In single selection, the previous item is dropped first.
                selectedItems.clear();
                getListView().clearChoices();
            }
            selectedItems.add(item);
        } else {
            // Every entry with this path is removed, counting down so removals do not skip any.
            for (int i = selectedItems.size() - 1; i >= 0; i--) {
                if (selectedItems.get(i).getPath().equals(item.getPath())) {
                    selectedItems.remove(i);
                }
            }
        }
        getListView().setItemChecked(position, select);
        onSelectionChanged();
    }

    /**
     * The Select button of a content pick: the selected file is the answer.
     */
    @Override
    public void onSelectAll() {
        FileItem item = getSelectedItem();
        // Folders are not a pick answer.
        if (item != null && !item.isDirectory()) {
            onFileClicked(item);
        }
    }

    /**
     * Selects every listed item.
     */
    public void selectAll() {
        if (fileList == null || !isSelectable()) {
            return;
        }
        selectedItems.clear();
        for (int i = 0; i < fileList.getCount(); i++) {
            FileItem item = fileList.getItem(i);
            if (item.isDirectory() && !isFolderSelectable()) {
                continue;
            }
            selectedItems.add(item);
            getListView().setItemChecked(i, true);
            // In single-select mode, only the first selectable item is taken.
            if (!isMultiSelect()) {
                break;
            }
        }
        onSelectionChanged();
    }

    public List<FileItem> getSelectedItems() {
        // A copy, so callers may keep it while the selection changes.
        return new ArrayList<FileItem>(selectedItems);
    }

    /**
     * The one selected item; null when none or several are selected.
     */
    public FileItem getSelectedItem() {
        return selectedItems.size() == 1 ? selectedItems.get(0) : null;
    }

    /**
     * Opens the one selected file as the kind chosen in OpenAsDialog: a view intent with that
     * kind's MIME type (any type for OTHERS), through the app chooser when showChooser is set.
     * Only local and archive files can be handed to other apps.
     */
    public void openAs(FileCategory2 category, boolean showChooser) {
        FileItem item = getSelectedItem();
        if (item == null || getActivity() == null) return;
        String mime;
        switch (category) {
            case TEXT: mime = "text/*"; break;
            case IMAGE: mime = "image/*"; break;
            case AUDIO: mime = "audio/*"; break;
            case VIDEO: mime = "video/*"; break;
            // Any category not listed here opens as any type.
            default: mime = "*/*"; break;
        }
        // Only local files and archive entries can be handed to another app.
        if (!FileUtils.isLocalFile(item) && !FileUtils.isArchiveFile(item)) {
            return;
        }
        IntentHelper2.startFragmentActivitySafely(this, createViewIntent(item, mime), 0, showChooser);
        finishActionMode();
    }

    /**
     * Whether the selection can be acted on.
     */
    public boolean hasValidSelection() {
        return !selectedItems.isEmpty();
    }

    /**
     * selectionShown makes enterSelectionMode and exitSelectionMode run once per change, not on
     * every selection update.
     */
    private boolean selectionShown;
    private List<FileItem> shownSelection = new ArrayList<FileItem>();

    private void onSelectionChanged() {
        if (selectionToolbar == null) {
            return;
        }
        if (selectedItems.isEmpty()) {
            if (selectionShown) {
                selectionShown = false;
                // The last selection shown is handed to onSelectionCleared after the views are
                // reset.
                List<FileItem> last = shownSelection;
                shownSelection = new ArrayList<FileItem>();
                selectionToolbar.setVisibility(View.GONE);
                bottomMenu.setMenuVisibility(View.GONE);
                fileList.setSelectionMode(false);
                if (getActivity() != null) {
                    getBaseActivity().exitSelectionMode();
                }
                onSelectionCleared(last);
                updateBottomMenu();
            }
            return;
        }
        if (!selectionShown) {
            selectionShown = true;
            fileList.setSelectionMode(true);
            selectionToolbar.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                getBaseActivity().enterSelectionMode();
            }
        }
        // A copy of the selection, kept for onSelectionCleared.
        shownSelection = getSelectedItems();
        selectionToolbar.setTitle(getResources().getQuantityString(R.plurals.num_selected_plurals,
                selectedItems.size(), selectedItems.size()));
        if (hasBottomMenu()) {
            bottomMenu.setMenuVisibility(View.VISIBLE);
        }
        if (selectedItems.size() == 1) {
            onSingleItemSelected(selectedItems.get(0));
        } else {
            onMultipleItemsSelected(getSelectedItems());
        }
        // Subclasses may narrow hasValidSelection. Cut and delete also need a writable folder.
        boolean valid = hasValidSelection();
        bottomMenu.setItemEnabled(R.id.bottom_menu_copy, valid);
        bottomMenu.setItemEnabled(R.id.bottom_menu_cut, valid && isEditable());
        bottomMenu.setItemEnabled(R.id.bottom_menu_delete, valid && isEditable());
    }

    /**
     * The selection toolbar, shown over the list while items are selected; its menu holds the
     * actions on the selection.
     */
    public Toolbar getSelectionToolbar() {
        return selectionToolbar;
    }

    /**
     * One item is selected: the selection menu offers what fits it.
     */
    protected void onSingleItemSelected(FileItem item) {
        // The menu is rebuilt on every selection change, so item visibility is always set afresh.
        Menu menu = inflateSelectionMenu();
        MenuItem extract = menu.findItem(R.id.menu_extract);
        if (extract != null) {
            // Extract is offered only for a zip file.
            extract.setVisible(!item.isDirectory() && FileTypes.isZip(item));
        }
        boolean viewable = !item.isDirectory() && (FileUtils.isLocalFile(item) || FileUtils.isArchiveFile(item));
        setVisible(menu, R.id.menu_open_with, viewable);
        setVisible(menu, R.id.menu_open_as, viewable && AppPreferences.isShowOpenAs(getContext()));
        setVisible(menu, R.id.menu_add_shortcut, AppPreferences.isShowAddToHomeScreen(getContext()));
        setVisible(menu, R.id.menu_bookmark, AppPreferences.isShowAddToFavorite(getContext()));
        bottomMenu.setItemEnabled(R.id.bottom_menu_rename, isEditable());
    }

    /**
     * Several items are selected: actions on one item only are left out.
     */
    protected void onMultipleItemsSelected(List<FileItem> items) {
        Menu menu = inflateSelectionMenu();
        MenuItem extract = menu.findItem(R.id.menu_extract);
        if (extract != null) {
            extract.setVisible(false);
        }
        setVisible(menu, R.id.menu_open_with, false);
        setVisible(menu, R.id.menu_open_as, false);
        setVisible(menu, R.id.menu_add_shortcut, false);
        setVisible(menu, R.id.menu_bookmark, AppPreferences.isShowAddToFavorite(getContext()));
        bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
    }

    /**
     * The selection ended; lastSelections is what was selected.
     */
    protected void onSelectionCleared(List<FileItem> lastSelections) {
    }

    private Menu inflateSelectionMenu() {
        Menu menu = selectionToolbar.getMenu();
        // inflateMenu adds to the items already there, so without clear the items would repeat.
        menu.clear();
        selectionToolbar.inflateMenu(R.menu.browser_selection);
        return menu;
    }

    /**
     * The selection mode of this browser is its selection toolbar: it counts as the action mode.
     */
    @Override
    public boolean hasActionMode() {
        return super.hasActionMode() || !selectedItems.isEmpty();
    }

    /**
     * Ends the selection.
     */
    @Override
    public void finishActionMode() {
        // The base mode ends first. With nothing selected, no view is touched.
        super.finishActionMode();
        if (selectedItems.isEmpty()) {
            return;
        }
        selectedItems.clear();
        if (getListView() != null) {
            getListView().clearChoices();
            // The layout is redone so the rows draw unchecked.
            getListView().requestLayout();
        }
        onSelectionChanged();
    }

    /**
     * Builds the selection menu again, after the selection settings changed.
     */
    @Override
    public void invalidateActionMode() {
        super.invalidateActionMode();
        onSelectionChanged();
    }

    /**
     * Adds the buttons of the selection bottom menu.
     */
    protected void onCreateBottomMenu(View bottomMenuLayout) {
        bottomMenu.addItem(R.id.bottom_menu_copy, R.string.menu_copy, R.drawable.ic_content_copy, bottomMenuListener);
        bottomMenu.addItem(R.id.bottom_menu_cut, R.string.menu_cut, R.drawable.ic_content_cut, bottomMenuListener);
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete, bottomMenuListener);
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename, R.drawable.ic_rename, bottomMenuListener);
        bottomMenu.addItem(R.id.bottom_menu_more, R.string.menu_more, R.drawable.ic_more_vert, bottomMenuListener);
    }

    /**
     * Runs an action of the selection toolbar or the bottom menu on the items; true when it was
     * handled. fromToolbar tells the toolbar from the bottom menu.
     */
    protected boolean onMenuAction(int menuId, List<FileItem> items, boolean fromToolbar) {
        if (menuId == R.id.menu_select_all) {
            selectAll();
            return true;
        } else if (menuId == R.id.menu_settings) {
            showDialog(BottomSheetOptionsDialog.newInstance(this), "selection_settings", true);
            return true;
        } else if (menuId == R.id.menu_share) {
            // A single file is shared alone. Several items, or a single folder, are shared
            // together.
            if (items.size() == 1 && !items.get(0).isDirectory()) {
                IntentHelper.shareEntry(getActivity(), items.get(0));
            } else if (!items.isEmpty()) {
                IntentHelper.shareMultiple(getActivity(), items);
            }
            return true;
        } else if (menuId == R.id.bottom_menu_copy || menuId == R.id.bottom_menu_cut) {
            boolean move = menuId == R.id.bottom_menu_cut;
            Analytics.getInstance().event("menu_bottom", move ? "cut" : "copy")
                    .param("loc", getViewerType().getLabel()).send();
            // Nothing is moved yet. PasteManager holds the items until paste runs in a folder.
            PasteManager.getInstance().setTransferFiles(getStorage(), items, move);
            finishActionMode();
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
            updateBottomMenu();
            return true;
        } else if (menuId == R.id.bottom_menu_delete || menuId == R.id.bottom_menu_permanently_delete) {
            // Main storage and the SD card offer the recycle bin (with a box to delete for good)
            // when it is on; elsewhere, and for "delete permanently", the items are deleted.
            int operation = menuId == R.id.bottom_menu_delete && StorageLocation2.isPrimaryStorage(getViewerType())
                    && AppPreferences.isRecycleBinEnabled(getContext()) ? 2 : 1;
            Analytics.getInstance().event("menu_bottom", "delete").param("loc", getViewerType().getLabel()).send();
            DeleteCommand.deleteItems(this, getStorage(), items, operation, true, 0, 0, createCommandListener());
            finishActionMode();
            return true;
        } else if (menuId == R.id.bottom_menu_restore) {
            // Recycle bin entries are found again by their index files.
            List<String> indexPaths = new ArrayList<String>();
            for (FileItem item : items) {
                indexPaths.add(item.getAbsolutePath());
            }
            RestoreBuilder.start(this, getStorage(), indexPaths, createCommandListener());
            finishActionMode();
            return true;
        } else if (menuId == R.id.bottom_menu_rename) {
            // Rename acts only on exactly one item.
            if (items.size() == 1) {
                showRenameDialog(items.get(0));
            }
            return true;
        } else if (menuId == R.id.bottom_menu_properties) {
            if (!items.isEmpty()) {
                FilePropertiesDialog dialog = new FilePropertiesDialog();
                dialog.setFiles(getContext(), getStorage(), items);
                showDialog(dialog, "properties", true);
            }
            return true;
        } else if (menuId == R.id.menu_compress) {
            if (!items.isEmpty()) {
                showCompressDialog(items);
            }
            return true;
        } else if (menuId == R.id.menu_bookmark) {
            for (FileItem item : items) {
                BookmarkManager.addBookmark(getContext(), Bookmark.create(item.getName(), getViewerType(),
                        item.getPath(), item.getFileId(), item.isDirectory()), false);
            }
            finishActionMode();
            return true;
        } else if (menuId == R.id.menu_extract) {
            // The extract menu item is visible only for one selected zip, so the first item is
            // that zip.
            extractFiles(items.get(0).getPath(), null);
            finishActionMode();
            return true;
        } else if (menuId == R.id.menu_open_with) {
            // true always shows the app chooser.
            IntentHelper2.startFragmentActivitySafely(this, createViewIntent(items.get(0), null), 0, true);
            finishActionMode();
            return true;
        } else if (menuId == R.id.menu_open_as) {
            OpenAsDialog dialog = new OpenAsDialog();
            Bundle args = new Bundle();
            // The answer comes back through openAs with the chooser on.
            args.putBoolean("SHOW_CHOOSER", true);
            dialog.setArguments(args);
            showDialog(dialog, "openAs", true);
            return true;
        } else if (menuId == R.id.menu_add_shortcut) {
            FileItem item = items.get(0);
            // The shortcut id is the item's location URI, so pinning the same item again uses the
            // same id.
            ShortcutManagerCompat.requestPinShortcut(getContext(), new ShortcutInfoCompat.Builder(getContext(), item.getLocationUri())
                    .setShortLabel(item.getName())
                    .setIcon(IconCompat.createWithResource(getContext(), item.isDirectory() ? R.drawable.icon_folder_full
                            : FileTypes.getIconResource(item.getName(), true)))
                    .setIntent(IntentHelper.createShortcut(getContext(), item)).build(), null);
            finishActionMode();
            return true;
        }
        return false;
    }

    /**
     * Asks for the new name of the item and renames it; a name listed here already is refused
     * (a change of case only is not).
     */
    protected void showRenameDialog(final FileItem item) {
        final RenameBuilder builder = RenameBuilder.newInstance();
        builder.setup(getStorage(), item, createCommandListener());
        FileRenameDialog dialog = FileRenameDialog.newInstance(getViewerType(), item);
        dialog.setListener(new FileRenameDialog.FileNameListener() {
            @Override
            public boolean onNameEntered(String name) {
                String path = PathUtils.joinPath(item.getParentPath(), name);
                if (!PathUtils.isSameNameIgnoreCase(item.getName(), name) && currentFiles.contains(path)) {
                    return false;
                }
                builder.setNewName(name);
                onActionDone(builder, false);
                finishActionMode();
                return true;
            }
        });
        showDialog(dialog, "rename", true);
    }

    /**
     * Asks for the name of the archive and compresses the items into it, next to them.
     */
    protected void showCompressDialog(List<FileItem> items) {
        final PendingCommand command = PendingCommand.newInstance();
        command.populate(getStorage(), items, createCommandListener());
        // The dialog starts with the name the command proposes.
        CompressNameDialog dialog = CompressNameDialog.newInstance(command.getDisplayName());
        dialog.setListener(new CompressNameDialog.OnNameSubmittedListener() {
            @Override
            public void onNameSubmitted(String filename) {
                command.setDisplayName(filename);
                onActionDone(command, false);
                finishActionMode();
            }
        });
        showDialog(dialog, "compress", true);
    }

    // ===================================================================
    // Paste, commands and dialogs
    // ===================================================================

    /**
     * Pastes what PasteManager holds into the folder shown.
     */
    @Override
    public void paste() {
        // Nothing is pasted before a folder is listed; the folder shown is the destination.
        if (currentFile == null) {
            return;
        }
        PasteManager.getInstance().setSingleSource(getStorage(), currentFile, createCommandListener());
        onActionDone(PasteManager.getInstance(), false);
        updateBottomMenu();
    }

    /**
     * Whether items can be created or pasted in the folder shown.
     */
    @Override
    public boolean isEditable() {
        return currentFile != null && currentFile.canWrite();
    }

    private Command.CommandListener createCommandListener() {
        return new Command.CommandListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(Command.CommandResult result, String message, String detailMessage, ArrayList<String> items) {
                onCommandFinished(result, message, detailMessage, items);
            }
        };
    }

    /**
     * A command started here ended: the folder is listed again.
     */
    protected void onCommandFinished(Command.CommandResult result, String message, String detailMessage, ArrayList<String> items) {
        // A command may finish after the fragment left its activity, so nothing is listed again
        // then.
        if (isAdded()) {
            refresh();
            updateBottomMenu();
        }
    }

    /**
     * Asks for the name of a new folder (or file) in the folder shown and creates it.
     */
    protected void createNewItem(boolean isDirectory) {
        if (currentPath == null) {
            return;
        }
        CompressCommandFactory factory = CompressCommandFactory.create();
        factory.configure(getStorage(), currentPath, isDirectory, createCommandListener());
        showCreateDialog(factory, isDirectory);
    }

    /**
     * The name dialog of a new item; a name already listed is refused.
     */
    protected void showCreateDialog(final CompressCommandFactory factory, boolean isDirectory) {
        Analytics.getInstance().event("menu_actionbar", isDirectory ? "new_folder" : "new_file")
                .param("loc", getViewerType().getLabel()).send();
        FileNameInputDialog dialog = new FileNameInputDialog();
        Bundle argument = new Bundle();
        argument.putBoolean("isDirectory", isDirectory);
        dialog.setArguments(argument);
        dialog.setCallback(new FileNameInputDialog.OnNameEnteredListener() {
            @Override
            public boolean accept(String name) {
                // An empty name is refused. The listed-name check is exact and case-sensitive,
                // unlike rename.
                if (TextUtils.isEmpty(name)) {
                    return false;
                }
                String path = PathUtils.joinPath(factory.getParentPath(), name);
                if (currentFiles.contains(path)) {
                    return false;
                }
                factory.setName(name);
                onActionDone(factory, false);
                return true;
            }
        });
        showDialog(dialog, "createFileName", true);
    }

    /**
     * Shows the dialog with this fragment as its target, unless the state is already saved.
     */
    public void showDialog(DialogFragment dialog, String tag, boolean setTarget) {
        // Showing after the state is saved would throw, so the dialog is dropped.
        if (getFragmentManager() == null || getFragmentManager().isStateSaved()) {
            return;
        }
        if (setTarget) {
            // The target lets the dialog answer this fragment, for example through setExtractMode
            // or openAs.
            dialog.setTargetFragment(this, 0);
        }
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Asks where to extract the entries (all of the archive for null) of the archive at
     * archivePath; the answer comes to setExtractMode.
     */
    protected void extractFiles(String archivePath, List<String> paths) {
        // These fields are read later by setExtractMode and startExtract. A second extractFiles
        // call before the answer overwrites them.
        extractArchivePath = archivePath;
        extractPaths = paths;
        ExtractDialog dialog = new ExtractDialog();
        Bundle args = new Bundle();
        args.putString("filePath", archivePath);
        args.putBoolean("extractAll", paths == null);
        // 0 when the whole archive is extracted.
        args.putInt("selectedItemSize", paths == null ? 0 : paths.size());
        dialog.setArguments(args);
        showDialog(dialog, "extract", true);
    }

    /**
     * The place to extract to, chosen in the ExtractDialog that extractFiles opened.
     */
    public void setExtractMode(ExtractDialog.ExtractMode mode) {
        extractMode = mode;
        if (mode == ExtractDialog.ExtractMode.CHOOSE) {
            ExtractPathDialog dialog = new ExtractPathDialog();
            dialog.setListener(new ExtractPathDialog.PathSelectedListener() {
                @Override
                public void onFolderSelected(FileItem folder) {
                    startExtract(folder.getPath());
                }
            });
            showDialog(dialog, "extractPath", true);
            return;
        }
        // HERE extracts beside the archive. The other modes extract into a folder beside it named
        // by stripExtension of the archive's name, e.g. .../Download/photos for
        // .../Download/photos.zip.
        String folder = PathUtils.getParentPath(extractArchivePath);
        startExtract(mode == ExtractDialog.ExtractMode.HERE ? folder
                : PathUtils.joinPath(folder, PathUtils.stripExtension(PathUtils.getFileName(extractArchivePath))));
    }

    /**
     * Extracts into the local folder at destination what extractFiles asked for.
     */
    private void startExtract(String destination) {
        DownloadTaskBuilder builder = DownloadTaskBuilder.create();
        // The destination's FileSystem is looked up by its path, so it need not be this fragment's
        // storage.
        builder.setup(extractArchivePath, ViewerCache.getViewerForPath(destination), destination, extractPaths,
                createCommandListener());
        onActionDone(builder, false);
    }

    /**
     * Asks for access to the document tree of a volume the app cannot write directly.
     */
    protected void requestStorageAccess(StoragePath path) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).requestPermission(3, path, false);
        }
    }

    // ===================================================================
    // Options menu
    // ===================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser, menu);
        // This must run before setupSearch, which returns early when this left the search item
        // hidden.
        setupOptionsMenu(menu);
        setupSearch(menu.findItem(R.id.menu_search));
    }

    // ===================================================================
    // Search
    // ===================================================================

    /**
     * The search field of the options menu: the name typed is looked for below the folder shown,
     * and the matches are listed with their folders; closing the field lists the folder again.
     */
    private void setupSearch(MenuItem item) {
        searchItem = item;
        if (item == null || !item.isVisible()) {
            return;
        }
        ((TextView) item.getActionView().findViewById(R.id.edit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView field, int actionId, android.view.KeyEvent event) {
                // The query is trimmed. An empty query, or no folder shown, starts nothing.
                String query = field.getText().toString().trim();
                if (!query.isEmpty() && currentPath != null) {
                    // Any earlier search ends first and restores the folder's listing. That way
                    // folderFiles holds the folder, not old results.
                    endSearch();
                    folderFiles = loadedFiles;
                    searchRun = new SearchRun();
                    searchRun.executeParallel(query);
                }
                return true;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                item.getActionView().findViewById(R.id.edit).requestFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                endSearch();
                return true;
            }
        });
    }

    private void endSearch() {
        // Both must stop: the SearchTask and the task that runs it.
        if (searchRun != null) {
            searchRun.search.cancel();
            searchRun.cancel();
            searchRun = null;
            loadedFiles = folderFiles;
            fileList.setShowPath(false);
            refreshList(false);
            setBusy(false);
        }
    }

    /**
     * Runs SearchTask off the main thread; each batch of matches is listed as it comes.
     */
    private class SearchRun extends PriorityAsyncTask<String, List<FileItem>, Void> implements ItemsListener {
        /**
         * Made with SearchRun on the main thread, with this run as the listener that receives its
         * batches.
         */
        final SearchTask search = new SearchTask(getAppContext(), getStoragePath(), this);
        final List<FileItem> found = new ArrayList<FileItem>();

        SearchRun() {
            super(PriorityAsyncTask.Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            fileList.setShowPath(true);
            show();
            setBusy(true);
        }

        @Override
        protected Void doInBackground(String... query) {
            // currentPath is read on the background thread.
            search.search(currentPath, query[0]);
            return null;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onItemsLoaded(List<FileItem> files) {
            if (!files.isEmpty()) {
                // Each batch is posted as a copy, and empty batches are dropped.
                publishProgress(new ArrayList<FileItem>(files));
            }
        }

        @Override
        public void onFinish() {
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(List<FileItem>... batches) {
            // Each publishProgress call carries exactly one batch.
            found.addAll(batches[0]);
            show();
        }

        @Override
        protected void onPostExecute(Void result) {
            setBusy(false);
        }

        private void show() {
            // A search that ended or was replaced no longer touches the list.
            if (searchRun == this && getView() != null) {
                loadedFiles = new ArrayList<FileItem>(found);
                refreshList(false);
            }
        }
    }

    /**
     * Shows the items of the options menu that this location offers.
     */
    protected void setupOptionsMenu(Menu menu) {
        setVisible(menu, R.id.menu_new, hasAddMenu());
        setVisible(menu, R.id.menu_sort, hasSortMenu());
        setVisible(menu, R.id.menu_view, hasViewMenu());
        setVisible(menu, R.id.menu_refresh, isRefreshable());
        setVisible(menu, R.id.menu_trash, hasTrashMenu());
        setVisible(menu, R.id.menu_analyze, false);
        // Search is offered only when the storage's file source can search.
        setVisible(menu, R.id.menu_search, isSearchEnabled() && getStorage().getFileSource().isSearchable());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_new);
        if (item != null) {
            // New folder and new file are possible only in a writable folder.
            item.setEnabled(isEditable());
        }
    }

    private static void setVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            refresh();
            return true;
        } else if (id == R.id.menu_sort || id == R.id.menu_view) {
            Analytics.getInstance().event("menu_actionbar", id == R.id.menu_sort ? "sort" : "view")
                    .param("loc", getViewerType().getLabel()).send();
            showDialog(BottomSheetOptionsDialog.newInstance(this, false), "location_settings", true);
            return true;
        } else if (id == R.id.menu_new_folder) {
            createNewItem(true);
            return true;
        } else if (id == R.id.menu_new_file) {
            createNewItem(false);
            return true;
        } else if (id == R.id.menu_select_all) {
            selectAll();
            return true;
        } else if (id == R.id.menu_analyze) {
            startActivity(IntentHelper.openAnalysis(getActivity(), getStoragePath()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ===================================================================
    // Busy state and messages
    // ===================================================================

    @Override
    public void setBusy(boolean busy) {
        if (swipeRefresh == null) {
            return;
        }
        if (!busy) {
            // Only stopping is done here. The pull gesture itself starts the swipe spinner.
            swipeRefresh.setRefreshing(false);
        }
        // The progress wheel shows only while the list is empty; a listed folder keeps showing
        // while it is loaded again.
        boolean empty = fileList == null || fileList.getCount() == 0;
        progressView.setVisibility(busy && empty && !swipeRefresh.isRefreshing() ? View.VISIBLE : View.GONE);
        if (busy && empty) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a retry button on the empty view; null takes it away.
     */
    protected void setRetryListener(View.OnClickListener listener) {
        if (retryButton == null) {
            return;
        }
        retryButton.setOnClickListener(listener);
        // The retry button shows only while it has a listener.
        retryButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    protected void showToast(int resId, int duration) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, duration).show();
        }
    }

    // ===================================================================
    // Hooks
    // ===================================================================

    /**
     * Whether list rows have a check box that selects them.
     */
    protected boolean isCheckable() {
        return true;
    }

    /**
     * Whether the screen lists folders of the location; their visits are kept in the history.
     */
    protected boolean isDirectoryScreen() {
        return true;
    }

    protected boolean hasSortMenu() {
        return true;
    }

    protected boolean hasViewMenu() {
        return true;
    }

    protected boolean hasAddMenu() {
        return true;
    }

    protected boolean hasTrashMenu() {
        return false;
    }

    /**
     * Whether selected items get the bottom menu of actions.
     */
    protected boolean hasBottomMenu() {
        return true;
    }

    protected boolean isRefreshable() {
        return true;
    }

    protected boolean isSelectable() {
        return true;
    }

    protected boolean isMultiSelect() {
        return true;
    }

    protected boolean isFolderSelectable() {
        return true;
    }

    protected boolean isPathBarVisible() {
        return isDirectoryScreen();
    }

    protected boolean isFastScrollEnabled() {
        return true;
    }

    protected boolean isEmptyViewVisible() {
        return true;
    }

    /**
     * Whether the location has an options menu in the toolbar.
     */
    protected boolean showsOptionsMenu() {
        return true;
    }

    /**
     * Whether a long press starts the selection.
     */
    protected boolean hasContextMenu() {
        return true;
    }

    /**
     * Whether the list ends with a blank footer as high as the bottom menu.
     */
    protected boolean hasFooter() {
        return true;
    }

    protected boolean isSearchEnabled() {
        return true;
    }

    protected boolean isDragEnabled() {
        return true;
    }

    protected boolean isFileListable() {
        return false;
    }

    protected boolean allowsUpload() {
        return true;
    }

    /**
     * The floating button of a location was tapped.
     */
    public void onFabClick() {
        // By default the floating button lists the folder again.
        refresh();
    }

    /**
     * Whether folders show their size (from the storage analysis) beside their item count.
     */
    protected boolean showsFolderSize() {
        return false;
    }

    /**
     * The path bar over the list: the title of the location, then the path of the folder shown
     * under its root.
     */
    public static class Breadcrumb {
        private final TextView view;
        private String rootTitle;
        private String path = "";

        Breadcrumb(TextView view) {
            this.view = view;
        }

        public void setRootTitle(String rootTitle) {
            this.rootTitle = rootTitle;
            update();
        }

        void setPath(String path) {
            // null counts as the root.
            this.path = path == null ? "" : path;
            update();
        }

        void setVisible(boolean visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void update() {
            String root = rootTitle == null ? "" : rootTitle;
            // Example: root "Main storage" with path "/Download" shows "Main storage/Download". ""
            // or "/" shows the root alone.
            view.setText(path.isEmpty() || "/".equals(path) ? root : root + path);
        }
    }
}
