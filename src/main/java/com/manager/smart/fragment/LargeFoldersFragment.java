/*
 * Lists folders for the large-folders analysis screen, with folder sizes shown, backed by the
 * StorageAnalysis instance for the current selection key. One reference is taken on attach and
 * released on detach. Analyzed state is cleared on every visibility change before the base class
 * reacts. The screen has no sort or view menus and cannot be edited, and selecting one item hides
 * compress and extract.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.SortOrder;
import com.smart.file.manager.commander.R;

public class LargeFoldersFragment extends BaseStorageFragment {
    /**
     * This is resolved from the selection key on every call, so the acquire in onAttach and the
     * release in onDetach pair up on the same instance.
     */
    StorageAnalysis getAppController() {
        return StorageAnalysis.getInstance(StorageAnalysis.toKey(getSelectionKey()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Balanced by release in onDetach().
        getAppController().acquire();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // This releases the single reference taken in onAttach, after the base detach has run.
        getAppController().release();
    }

    @Override
    protected String getTitle() {
        return getViewerType().getTitle(getContext());
    }

    @Override
    protected boolean isDirectoryScreen() {
        return false;
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.LARGE_FOLDERS;
    }

    @Override
    protected void onSingleItemSelected(FileItem fileItem) {
        super.onSingleItemSelected(fileItem);
        getSelectionToolbar().getMenu().findItem(R.id.menu_compress).setVisible(false);
        getSelectionToolbar().getMenu().findItem(R.id.menu_extract).setVisible(false);
    }

    @Override
    protected boolean hasSortMenu() {
        return false;
    }

    @Override
    protected boolean hasViewMenu() {
        return false;
    }

    @Override
    protected boolean showsFolderSize() {
        return true;
    }

    @Override
    protected boolean hasAddMenu() {
        return true;
    }

    @Override
    protected boolean isFileListable() {
        return true;
    }


    @Override
    public void onVisibilityChanged(boolean hidden) {
        StorageAnalysis controller = getAppController();
        // The analyzed state is emptied before the base handler runs, so the base class never sees
        // the previous results.
        controller.clearAnalyzed();
        super.onVisibilityChanged(hidden);
    }

    // menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.analysis, menu);
    }


    @Override
    protected SortOrder getDefaultSort(Context context) {
        // This name must match one that SortOrder.fromName recognizes, because it is the only sort
        // source; the sort menu is switched off above.
        return SortOrder.fromName("RecursiveDown");
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
