/*
 * Shows the contents of a local archive file and, when the screen is closed, writes any changes
 * back into the archive first. onAttach reads the "path" argument and resolves the archive through
 * ViewerCache. getStorage opens and acquires a viewer file system for it the first time it is
 * needed, and onDestroy releases it. finishSelf is the single exit point: while state is
 * NOT_STARTED it either closes at once or, if the archive storage reports changes, starts
 * UpdateTask. That task rewrites the archive behind a progress dialog and then closes the fragment
 * itself. Extract actions gather entry paths recursively and pass them to extractFiles together
 * with the archive path.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.error.NoSpaceException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.ArchiveEntry;
import com.manager.smart.smb.ArchiveViewerStorage;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArchiveFragment extends BaseStorageFragment {

    /**
     * Created by the first getStorage call and reused after that; onDestroy releases it and sets
     * it back to null.
     */
    private FileSystem operator;
    private LocalFileInfo archive;
    /**
     * True when the archive is a temporary copy; such an archive is never editable and its
     * menu_new item is disabled.
     */
    private boolean isTempFile;
    /**
     * Paths gathered by collectPaths for the current extract action; each extract replaces it with
     * a new list.
     */
    private List<String> extractedPaths;
    private View bottomMenuLayout;

    /**
     * Guards finishSelf: NOT_STARTED allows one update or a direct close, UPDATING ignores finish
     * requests, and FINISHED means UpdateTask has already closed the fragment.
     */
    private UpdateState state = UpdateState.NOT_STARTED;

    @Override
    public void onAttach(Activity activity) {
        String path = getArguments().getString("path");
        // A missing is_temp_file argument counts as a normal, possibly editable archive.
        isTempFile = getArguments().getBoolean("is_temp_file", false);
        try {
            archive = (LocalFileInfo) ViewerCache.getViewerForPath(path).getFile(path);
        } catch (StorageException e) {
            // the archive stays unset when the path cannot be resolved
        }
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bottomMenuLayout = view.findViewById(R.id.bottom_menu_layout);
        fileList.setIsArchiveFile(true);
    }

    @Override
    public void onDestroy() {
        // Balances the acquire in getStorage; setting the field to null makes a second call do
        // nothing.
        if (operator != null) {
            operator.release();
            operator = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.archive, menu);
        setupOptionsMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getActivity() == null)
            return;
        MenuItem item = menu.findItem(R.id.menu_new);
        if (item != null) {
            // A temporary archive cannot take new entries; the null check allows menus that lack
            // this item.
            if (isTempFile) {
                item.setEnabled(false);
            } else {
                item.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_extract_all:

                Analytics.getInstance().event("menu_actionbar","extract_all").param("loc", getViewerType().getLabel()).send();

                // Passes null rather than a list for the extract-all action; onMenuAction passes
                // the collected entry paths instead.
                extractFiles(archive.getPath(), null);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onSingleItemSelected(FileItem item) {
        // The menu is cleared on every call, so a null item leaves the selection toolbar empty.
        getSelectionToolbar().getMenu().clear();
        if (item != null) {
            // Read-only archives lose cut, delete and rename; a writable one shows rename for a
            // single item, and onMultipleItemsSelected hides it again for several.
            if (!canEdit()) {
                hideEditButtons();
            } else {
                bottomMenu.setItemVisibility(R.id.bottom_menu_rename, View.VISIBLE);
            }
            getSelectionToolbar().inflateMenu(R.menu.archive_selection);

            // Share is offered for files only and hidden for folders.
            if (item.isDirectory()) {
                getSelectionToolbar().getMenu().findItem(R.id.menu_share).setVisible(false);
            } else {
                getSelectionToolbar().getMenu().findItem(R.id.menu_share).setVisible(true);
            }
        }
    }

    @Override
    protected void onMultipleItemsSelected(List<FileItem> selection) {
        if (!canEdit()) {
            hideEditButtons();
        } else {
            bottomMenu.setItemVisibility(R.id.bottom_menu_rename, View.GONE);
        }
        getSelectionToolbar().getMenu().clear();
        getSelectionToolbar().inflateMenu(R.menu.archive_selection_multiple);
    }

    boolean canEdit() {
        // A temporary archive is never editable, whatever write permission its file has.
        return isTempFile ? false : archive.canWrite();
    }

    private void hideEditButtons() {
        bottomMenu.setItemVisibility(R.id.bottom_menu_cut, View.GONE);
        bottomMenu.setItemVisibility(R.id.bottom_menu_delete, View.GONE);
        bottomMenu.setItemVisibility(R.id.bottom_menu_rename, View.GONE);
    }

    @Override
    protected boolean onMenuAction(int menuId, List<FileItem> selected, boolean isCtx) {
        switch (menuId) {
            case R.id.menu_extract:

                Analytics.getInstance().event("menu_bottom","extract").param("loc", getViewerType().getLabel()).send();

                // A new list for each action keeps paths from an earlier extraction out of this
                // one.
                extractedPaths = new ArrayList<>();
                for (FileItem item : selected) {
                    // Each selected item is cast to ArchiveEntry; collectPaths adds the item and
                    // all of its descendants.
                    collectPaths((ArchiveEntry)item);
                }

                extractFiles(archive.getPath(), extractedPaths);
                finishActionMode();
                return true;

        }
        return super.onMenuAction(menuId, selected, isCtx);
    }

    /**
     * Depth-first, parent before children: a folder holding two files yields [folder, file1,
     * file2]. Null entries and null child lists are skipped, and if both a folder and one of its
     * children are selected, the child's path is added twice.
     */
    private void collectPaths(ArchiveEntry item) {
        if (item == null)
            return;
        extractedPaths.add(item.getPath());
        List<ArchiveEntry> subItems = item.getChildren();
        if (subItems != null) {
            for (FileItem subItem : subItems) {
                collectPaths((ArchiveEntry)subItem);
            }
        }
    }

    @Override
    protected boolean hasBottomMenu() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return canEdit();
    }

    @Override
    public boolean hasSortMenu() {
        return false;
    }

    @Override
    protected boolean isMultiSelect() {
        return false;
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.ARCHIVE_VIEWER;
    }

    @Override
    public int getSelectionKey() {
        // The key is the hash of the archive path, so two fragments on the same path share a key;
        // getStoragePath combines it with the viewer type.
        return hashOf(archive);
    }

    /**
     * Static, so the key can be computed from a FileItem alone.
     */
    public static int hashOf(FileItem archiveItem) {
        return archiveItem.getPath().hashCode();
    }

    @Override
    public FileSystem getStorage() {
        // Opened only once; later calls return the cached operator, or null if opening failed.
        if (operator == null) {
            try {
                operator = ViewerCache.openViewer(getStoragePath(), archive, isTempFile);
                operator.acquire();
            } catch (IOException e) {
                e.printStackTrace();
                // Errors are sorted by message text: a message starting with "archive is not a ZIP
                // archive" means a damaged archive, one containing "ENOENT" means a missing file,
                // and anything else is reported with exception class, message and archive size
                // before a generic error toast.
                if (e.getMessage() != null && e.getMessage().startsWith("archive is not a ZIP archive")) {
                    Toast.makeText(getActivity(), R.string.archive_is_damaged, Toast.LENGTH_LONG).show();
                } else if (e.getMessage() != null && e.getMessage().contains("ENOENT")) {
                    Toast.makeText(getActivity(), R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                } else {
                    Reporter
                            .newReport()
                            .title("ARCHIVE LOADING")
                            .data(
                                    e.getClass().getSimpleName() + ":" + e.getMessage() + ":"
                                            + archive.getSize()).send();
                    Toast.makeText(getActivity(), R.string.error_loading, Toast.LENGTH_LONG).show();
                }
                // When openViewer itself failed, operator is still null, so isUpdatable returns
                // false and finishSelf closes without starting an update.
                finishSelf("archive_get_operator");
            }
        }
        return operator;
    }

    @Override
    public boolean handleBack() {
        // Back is always consumed: whatever the base class does not handle finishes the fragment,
        // possibly after an update.
        if (!super.handleBack()) {
            finishSelf("hw_back");
        }
        return true;
    }

    boolean isUpdatable() {
        // With no open operator nothing can have been changed, so no update is needed.
        if (operator == null)
            return false;
        // Assumes the operator's file source is an ArchiveViewerStorage; its isModified flag
        // decides whether a write-back is needed.
        ArchiveViewerStorage op = (ArchiveViewerStorage) operator.getFileSource();
        return op.isModified();
    }

    @Override
    protected void finishSelf(String who) {
        // In UPDATING neither branch runs, so repeated back presses during an update neither close
        // the fragment nor start a second task.
        if (state == UpdateState.NOT_STARTED) {
            if (isUpdatable()) {
                // The task closes the fragment itself from onPostExecute.
                new UpdateTask().executeParallel(new Long[0]);
            } else {
                finishFragment(who);
            }
        } else if (state == UpdateState.FINISHED) {
            // UpdateTask has already called finishFragment; a later call is reported with a stack
            // trace, and it closes again only while the activity is still alive.
            if (getActivity() != null && !getActivity().isFinishing()) {
                Reporter.newReport().title("!! ARCHIVE FINISH !!").withStackTrace().data("from : " + who).send();
                finishFragment(who);
            }
        }
    }

    // finishes without checking for a pending archive update
    protected void finishFragment(String who) {
        super.finishSelf(who);
    }

    /**
     * The "path" argument names the archive: the listing starts at the archive's top.
     */
    @Override
    protected String getStartPath() {
        return getStoragePath().getRootPath();
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    protected String getTitle() {
        return archive.getName();
    }

    /**
     * Writes a modified archive back on a background thread at HIGHER priority; the Long
     * parameters are not used and an empty array is passed.
     */
    class UpdateTask extends PriorityAsyncTask<Long, Integer, Boolean> {
        ProgressDialog progress;
        Throwable error;

        public UpdateTask() {
            super(PriorityAsyncTask.Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            // Set before the background work starts, so finishSelf ignores calls that arrive
            // during the update.
            state = UpdateState.UPDATING;
            // Without an activity no dialog is made and progress stays null, which onPostExecute
            // checks.
            if (ArchiveFragment.this.getActivity() != null) {
                progress = new ProgressDialog(ArchiveFragment.this.getActivity());
                progress.setMessage(ArchiveFragment.this.getString(R.string.dialog_title_zip_update, archive.getName()));
                // Not cancelable, so the user cannot leave while the archive is being rewritten.
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            boolean result = false;
            // Checked again on the worker thread; if nothing is modified by now, result stays
            // false and onPostExecute shows the failure toast.
            if (isUpdatable()) {
                try {
                    ArchiveViewerStorage op = (ArchiveViewerStorage) operator.getFileSource();
                    result = op.update();
                } catch (NoSpaceException e) {
                    e.printStackTrace();
                    error = e;
                } catch (StorageException e) {
                    e.printStackTrace();
                    Reporter.newReport().title("UAERR:").data(e).send();
                    error = e;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // The application context is used because the activity may be gone by the time the
                // task ends.
                Context c = getAppContext();
                if (error instanceof NoSpaceException) {
                    Toast.makeText(c, R.string.failed_to_update_archive, Toast.LENGTH_LONG).show();
                    Toast.makeText(c, R.string.error_not_enough_storage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(c, R.string.failed_to_update_archive, Toast.LENGTH_LONG).show();
                }

            }
            try {
                if (progress != null) {
                    progress.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Reporter.newReport().title("ILLEGAL STATUS ARCHIVE LIST").data(e).send();
            }

            // Set before finishFragment so that any later finishSelf takes the FINISHED branch;
            // the fragment closes whether or not the update worked.
            state = UpdateState.FINISHED;
            finishFragment("archive_update");
        }

    }

    enum UpdateState {
        NOT_STARTED, UPDATING, FINISHED
    }
}
