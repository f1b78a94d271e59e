/*
 * Shows the new-files screen for the fixed NEW_FILES location. It uses the analysis options menu,
 * has no sort or view menus and cannot be edited. Selecting one item hides compress and extract.
 * The default order comes from the name "DateDown".
 */
package com.manager.smart.fragment;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.SortOrder;
import com.smart.file.manager.commander.R;

public class NewFilesFragment extends BaseStorageFragment {

    @Override
    protected String getTitle() {
        return getViewerType().getTitle(getContext());
    }

    @Override
    protected boolean isDirectoryScreen() {
        return true;
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.NEW_FILES;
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.analysis, menu);
    }

    @Override
    protected SortOrder getDefaultSort(Context context) {
        // This string must match a name SortOrder.fromName recognizes, since no sort menu is
        // offered to change it.
        return SortOrder.fromName("DateDown");
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
