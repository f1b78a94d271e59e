/*
 * Shows the app cache folders found by a storage analysis as a selectable, multi-select list.
 * Copy, cut, rename and more are removed from the bottom menu, leaving a properties action that a
 * single selection turns on. The StorageAnalysis instance is looked up from the selection key,
 * held with acquire() while attached and release() on detach, and its analyzed results are cleared
 * on every visibility change. Refresh, the sort menu, drag and fast scroll are all off, and the
 * list starts in the order named "RecursiveDown".
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.SortOrder;
import com.smart.file.manager.commander.R;

import java.util.List;

public class AppCacheFragment extends BaseStorageFragment {

    StorageAnalysis getAnalyzer() {
        // Looked up again on each call from the selection key, so onAttach, onDetach and
        // onVisibilityChanged reach the same instance only while that key resolves the same way.
        return StorageAnalysis.getInstance(StorageAnalysis.toKey(getSelectionKey()));
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Paired with release() in onDetach(); the two must stay balanced.
        getAnalyzer().acquire();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getAnalyzer().release();
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onCreateBottomMenu(View view) {
        super.onCreateBottomMenu(view);
        bottomMenu.setItemVisibility(R.id.bottom_menu_copy, View.GONE);
        bottomMenu.setItemVisibility(R.id.bottom_menu_cut, View.GONE);
        bottomMenu.setItemVisibility(R.id.bottom_menu_rename, View.GONE);
        bottomMenu.setItemVisibility(R.id.bottom_menu_more, View.GONE);
        // Puts the info icon, the properties label and propertiesListener in the properties slot;
        // the selection callbacks below then enable and disable it.
        bottomMenu.setItem(R.id.bottom_menu_properties, R.string.menu_properties, R.drawable.ic_info_outline,
                propertiesListener);
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return getSelectItemClickListener();
    }

    @Override
    protected String getTitle() {
        return getViewerType().getTitle(getContext());
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.APP_CACHES;
    }

    @Override
    protected void onSingleItemSelected(FileItem pos) {
        super.onSingleItemSelected(pos);
        // Enabled here and disabled again in onSelectionCleared, so properties can only be used
        // while something is selected.
        bottomMenu.setItemEnabled(R.id.bottom_menu_properties, true);
    }

    @Override
    protected void onSelectionCleared(List<FileItem> lastSelections) {
        super.onSelectionCleared(lastSelections);
        bottomMenu.setItemEnabled(R.id.bottom_menu_properties, false);
    }

    @Override
    protected boolean hasSortMenu() {
        return false;
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    @Override
    protected boolean isDragEnabled() {
        return false;
    }

    @Override
    protected boolean hasContextMenu() {
        return true;
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

    @Override
    public void onVisibilityChanged(boolean visibleToUser) {
        // Clears the analyzed results before the superclass handles the change, and does so both
        // when the list is shown and when it is hidden.
        getAnalyzer().clearAnalyzed();
        super.onVisibilityChanged(visibleToUser);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.analysis, menu);
    }

    @Override
    protected SortOrder getDefaultSort(Context context) {
        // The default order is looked up by its name through SortOrder.fromName rather than by a
        // constant.
        return SortOrder.fromName("RecursiveDown");
    }

    @Override
    protected boolean showsFolderSize() {
        // Each cache folder shows the size the analysis found.
        return true;
    }

    @Override
    public boolean isFastScrollEnabled() {
        return false;
    }

    @Override
    public boolean isEmptyViewVisible() {
        return false;
    }
}
