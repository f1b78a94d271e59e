/*
 * Lists the files found by the large-files analysis screen, using the StorageAnalysis instance
 * selected by this fragment's selection key. Attaching takes one reference on that instance and
 * detaching drops it. Each visibility change clears the instance's analyzed state before the base
 * class handles the change. The screen cannot be edited and has no sort or view menus. Rename and
 * more are hidden from the bottom menu, and properties is offered only while exactly one item is
 * selected.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.SortOrder;
import com.smart.file.manager.commander.R;

import java.util.List;

/**
 * Large files screen.
 */

public class LargeFilesFragment extends BaseStorageFragment {

    /**
     * The instance is looked up again on every call, so acquire, release and clearAnalyzed all
     * reach the same instance as long as the selection key does not change.
     */
    StorageAnalysis getAppController() {
        return StorageAnalysis.getInstance(StorageAnalysis.toKey(getSelectionKey()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Pairs with the release in onDetach(); every attach takes one reference on the controller for
        // this key.
        getAppController().acquire();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The reference is dropped after the base detach, the mirror of onAttach, which takes its
        // reference after the base attach.
        getAppController().release();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // 8 is the value of View.GONE, so rename is hidden the same way as more on the next line.
        bottomMenu.setItemVisibility(R.id.bottom_menu_rename, 8);
        bottomMenu.setItemVisibility(R.id.bottom_menu_more, View.GONE);
        bottomMenu.setItem(R.id.bottom_menu_properties,
                R.string.menu_properties, R.drawable.ic_info_outline, bottomMenuListener);
    }

    @Override
    protected String getTitle() {
        return getViewerType().getTitle(getContext());
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.LARGE_FILES;
    }

    @Override
    protected void onSingleItemSelected(FileItem fileItem) {
        super.onSingleItemSelected(fileItem);
        // Properties apply to a single item, so the action is enabled here and disabled again in
        // onMultipleItemsSelected.
        bottomMenu.setItemEnabled(R.id.bottom_menu_properties, true);
    }

    @Override
    protected void onMultipleItemsSelected(List<FileItem> list) {
        super.onMultipleItemsSelected(list);
        bottomMenu.setItemEnabled(R.id.bottom_menu_properties, false);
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
    protected boolean hasAddMenu() {
        return true;
    }

    @Override
    protected boolean isFileListable() {
        return true;
    }

    @Override
    protected boolean hasTrashMenu() {
        return true;
    }

    @Override
    public void onVisibilityChanged(boolean hidden) {
        StorageAnalysis controller = getAppController();
        // Clearing comes first, so the analyzed state is already empty when the base visibility
        // handler runs.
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
        // The default order is looked up by name, so this string must match a name that
        // SortOrder.fromName recognizes.
        return SortOrder.fromName("SizeDown");
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    protected boolean isDirectoryScreen() {
        return false;
    }
}
