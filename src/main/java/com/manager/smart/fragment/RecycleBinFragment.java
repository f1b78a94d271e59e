/*
 * A file list of recycle bin contents, built on BaseStorageFragment and configured mostly through
 * overridden hooks. The bottom menu hides copy, cut, rename, more and delete, and adds restore and
 * permanently delete in their place. Both a click and a long click toggle selection, and folders,
 * uploads, dragging and pull-to-refresh are all turned off. Before a restore or a permanent delete
 * is handed to the base class, the matching StorageAnalysis instance is marked dirty.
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

import java.util.List;

public class RecycleBinFragment extends BaseStorageFragment {


    StorageAnalysis getDataSource(){
        // Selection key 0 means the recycle bin analysis itself. Any other key is converted with
        // toKey and picks the analysis instance for that storage location.
        return  getSelectionKey() == 0?StorageAnalysis.getRecycleBinInstance():StorageAnalysis.getInstance(StorageAnalysis.toKey(getSelectionKey()));
    }

    @Override
    public void  onAttach ( final Activity activity ) {
        super.onAttach( activity );
    }

    @Override
    public void  onDetach (  ) {
        super.onDetach(  );
    }

    @Override
    public void  onViewCreated ( final View view, final Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
    }

    @Override
    protected void onCreateBottomMenu(View bottomMenuLayout) {
        super.onCreateBottomMenu(bottomMenuLayout);

        // Hides five inherited items, then adds the two recycle-bin actions, both wired to the
        // base bottomMenuListener.
        bottomMenu.setItemVisibility( com.smart.file.manager.commander.R.id.bottom_menu_copy, View.GONE );
     bottomMenu.setItemVisibility( com.smart.file.manager.commander.R.id.bottom_menu_cut, View.GONE );
     bottomMenu.setItemVisibility( com.smart.file.manager.commander.R.id.bottom_menu_rename, View.GONE );
     bottomMenu.setItemVisibility( com.smart.file.manager.commander.R.id.bottom_menu_more, View.GONE );
     bottomMenu.setItemVisibility( com.smart.file.manager.commander.R.id.bottom_menu_delete, View.GONE );
        bottomMenu.addItem(com.smart.file.manager.commander.R.id.bottom_menu_restore, com.smart.file.manager.commander.R.string.menu_restore, com.smart.file.manager.commander.R.drawable.ic_restore, bottomMenuListener );
        bottomMenu.addItem(com.smart.file.manager.commander.R.id.bottom_menu_permanently_delete, com.smart.file.manager.commander.R.string.menu_permanently_delete, com.smart.file.manager.commander.R.drawable.ic_delete_forever, bottomMenuListener );
    }

    @Override
    protected String getTitle() {
        // The title comes from the RECYCLE_BIN viewer type rather than from a path.
        return getViewerType().getTitle(getContext());
    }


    @Override
    protected boolean hasFooter( ) {
        return false;
    }


    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.RECYCLE_BIN;
    }

    @Override
    protected void onSingleItemSelected(FileItem item) {
        super.onSingleItemSelected(item);
        // Restore and permanently delete are enabled the same way for single and multiple
        // selections.
        bottomMenu.setItemEnabled(com.smart.file.manager.commander.R.id.bottom_menu_restore, true);
        bottomMenu.setItemEnabled(com.smart.file.manager.commander.R.id.bottom_menu_permanently_delete, true);

    }





    @Override
    protected void onMultipleItemsSelected(List<FileItem> items) {
        super.onMultipleItemsSelected(items);
        bottomMenu.setItemEnabled(com.smart.file.manager.commander.R.id.bottom_menu_restore, true);
        bottomMenu.setItemEnabled(com.smart.file.manager.commander.R.id.bottom_menu_permanently_delete, true);

    }

    @Override
    protected boolean isFolderSelectable() {
        return false;
    }

    @Override
    protected boolean allowsUpload() {
        return false;
    }

    @Override
    protected boolean hasBottomMenu() {
        return true;
    }

    @Override
    protected boolean showsOptionsMenu( ) {
        return true;
    }

    @Override
    protected boolean hasSortMenu( ) {
        return  true;
    }

    @Override
    protected boolean isPathBarVisible( ) {
        return  true;
    }

    @Override
    public void refreshList(boolean adapterChanged) {
        super.refreshList(adapterChanged);

    }

    @Override
    public void  onCreateOptionsMenu ( final Menu menu, final MenuInflater inflater ) {
        inflater.inflate(com.smart.file.manager.commander.R.menu.analysis, menu);
    }

    @Override
    protected SortOrder getDefaultSort(Context c){
        // The default sort is looked up by name: newest date first, with no grouping separators.
        return SortOrder.fromName("DateDownNoSeparate");
    }

    @Override
    public boolean isDragEnabled() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        // Returns the selection listener, so a tap toggles selection instead of opening the item.
        return getSelectItemClickListener();
    }

    /**
     * Long click uses the same selection listener, so it behaves exactly like a tap.
     */
    @Override protected AdapterView.OnItemClickListener getItemLongClickListener() { return getSelectItemClickListener(); }

    @Override
    protected boolean onMenuAction(int menuId, List<FileItem> fileItems, boolean confirm) {
        boolean result;
        switch( menuId ) {
            // This case has no body and falls through into restore, so both actions mark the data
            // source dirty.
            case com.smart.file.manager.commander.R.id.bottom_menu_permanently_delete:

            case com.smart.file.manager.commander.R.id.bottom_menu_restore: {
                // Marks the data source dirty before the base class runs the action, whether or
                // not the action later completes.
                getDataSource().markDirty();
                result = super.onMenuAction(menuId, fileItems, confirm);
            }
            break;
            default:
                // Every other menu id goes to the base class unchanged.
                result = super.onMenuAction(menuId, fileItems, confirm);
                break;
        }
        return  result;
    }




}
