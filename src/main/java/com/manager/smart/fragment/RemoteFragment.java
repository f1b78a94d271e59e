/*
 * A list of saved remote server locations, with a footer button for adding a new one. Long-press
 * selection runs the ListView's multi-choice modal mode, which shows a BottomMenu of edit, rename
 * and delete; each action opens a dialog targeted back at this fragment. The list is reloaded
 * through setBusy, which is called on resume, on data and status changes, and after a positive
 * deletion count. The fragment registers itself with MainActivity on attach and unregisters on
 * detach, so the host must be a MainActivity. Tapping an entry forwards it to the fragment tagged
 * "remote_fragment" to be opened.
 */
package com.manager.smart.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.cache.StorageEntry;
import com.manager.smart.dialog.DeleteFilesDialog;
import com.manager.smart.dialog.LocationRenameDialog;
import com.manager.smart.dialog.ServerEditDialog;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.listener.ModeListener;
import com.manager.smart.listener.StatusListener;
import com.manager.smart.service.CommandService;
import com.manager.smart.smb.StorageFactory;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.task.PasteManager;
import com.manager.smart.user.UserSettings;
import com.manager.smart.widget.BottomMenu;
import com.manager.smart.widget.CheckableListAdapter;

import java.util.ArrayList;
import java.util.List;

public class RemoteFragment extends BaseFileFragment  implements AdapterView.OnItemClickListener,
        MainActivity.ActivityFragmentListener, ModeListener, StatusListener {

    private SwipeRefreshLayout swipeRefresh;
    private ListView          listView;
    private LinearLayout footerView;
    private View addButton;


    /**
     * Filled with saved network locations each time setBusy runs.
     */
    private CheckableListAdapter adapter;

    // Bottom Menu Fields
    private BottomMenu          bottomMenu;


    @Override
    public void onAttach( Activity activity ) {
        // The cast on the next line throws if the host activity is not a MainActivity.
        super.onAttach( activity );
        ((MainActivity)activity).addFragmentListener( this );
    }




    @Override
    public View onCreateView( LayoutInflater i, ViewGroup c, Bundle b ) {
        // Inflated with a null parent, so the layout params on the root of the XML are not
        // applied.
        return i.inflate( com.smart.file.manager.commander.R.layout.fragment_file_list, null );
    }


    @Override
    public void onViewCreated( View v, Bundle s ) {
        super.onViewCreated( v, s );

        // Hide Pathbar
        v.findViewById( com.smart.file.manager.commander.R.id.pathbar ).setVisibility( View.GONE );

        // Setup Swipe Refresh
        swipeRefresh = (SwipeRefreshLayout) v.findViewById( com.smart.file.manager.commander.R.id.listview_swipe_refresh_layout );
        // Pull-to-refresh is disabled; the list changes only through setBusy.
        swipeRefresh.setEnabled( false );


        // Setup Bottom Menu


        bottomMenu = new BottomMenu((android.support.v7.app.AppCompatActivity) getActivity(), v.findViewById( com.smart.file.manager.commander.R.id.bottom_menu_layout ));



        // Edit, rename and delete each log an analytics event, act on the current selection and
        // then end the action mode. Edit and rename use only the first selected entry.
        bottomMenu.addItem( com.smart.file.manager.commander.R.id.bottom_menu_edit, com.smart.file.manager.commander.R.string.menu_edit, com.smart.file.manager.commander.R.drawable.ic_edit, new DebouncedClickListener() {

            @Override public void onDebouncedClick( View view ) {
                Analytics.getInstance( ).event("menu_bottom", "edit_location" ).put("loc", getViewerType().getLabel()).send();
                editItems( getSelectedEntries() );
                finishActionMode();
            }

        } );
        bottomMenu.addItem( com.smart.file.manager.commander.R.id.bottom_menu_rename, com.smart.file.manager.commander.R.string.menu_rename,com.smart.file.manager.commander.R.drawable.ic_rename, new DebouncedClickListener() {

            @Override public void onDebouncedClick( View view ) {
                Analytics.getInstance( ).event("menu_bottom", "rename_location" ).put("loc", getViewerType().getLabel()).send();
                renameItems( getSelectedEntries( ) );
                finishActionMode();
            }
        } );

        bottomMenu.addItem( com.smart.file.manager.commander.R.id.bottom_menu_delete, com.smart.file.manager.commander.R.string.menu_delete,com.smart.file.manager.commander.R.drawable.ic_delete, new DebouncedClickListener() {

            @Override public void onDebouncedClick( View view ) {
                Analytics.getInstance( ).event("menu_bottom", "delete_location" ).put("loc", getViewerType().getLabel()).send();
                deleteItems( getSelectedEntries( ) );
                finishActionMode();
            }
        } );

        listView = (ListView) v.findViewById( com.smart.file.manager.commander.R.id.list );
       // Must run before setAdapter, because the footer is added with addFooterView. It also
       // assigns addButton, which showBottomMenu and clearSelection use later.
       setupFooter();

        // A long press starts the action mode, and later taps add to or remove from the selection.
        listView.setChoiceMode( AbsListView.CHOICE_MODE_MULTIPLE_MODAL );
        listView.setMultiChoiceModeListener( new AbsListView.MultiChoiceModeListener() {



            @Override
            public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {

                // Edit and rename are enabled only when exactly one row is checked; delete stays
                // enabled for any count.
                if( listView.getCheckedItemCount() == 1 ) {
                    bottomMenu.setItemEnabled( com.smart.file.manager.commander.R.id.bottom_menu_edit, true );
                    bottomMenu.setItemEnabled( com.smart.file.manager.commander.R.id.bottom_menu_rename, true );
                } else {
                    bottomMenu.setItemEnabled( com.smart.file.manager.commander.R.id.bottom_menu_edit, false );
                    bottomMenu.setItemEnabled( com.smart.file.manager.commander.R.id.bottom_menu_rename, false );
                }

                return false;
            }

            @Override
            public void onDestroyActionMode( ActionMode mode ) {
                // Leaves selection mode, hides the bottom menu and shows the add button again.
                clearActionMode();
                clearSelection();
            }

            @Override
            public boolean onCreateActionMode( ActionMode mode, Menu menu ) {
                // Cancels any pending paste before selection starts, so the two modes do not
                // overlap.
                if (PasteManager.getInstance().canPaste()) {
                    onCancelPaste(false);
                }
                onActionModeCreated(mode, menu, com.smart.file.manager.commander.R.menu.location_list_selection);

                showBottomMenu();

                return true;
            }

            @Override
            public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {
                boolean result = false;
                // Only select-all is handled here. The mode is finished only when handleSelectAll
                // reports a deselect.
                if(handleSelectAll(item.getItemId( ))) {
                    mode.finish();
                    result = true;
                }
                return result;
            }

            // The footer row is not counted in the total.
            @Override public void onItemCheckedStateChanged( ActionMode mode, int position, long id, boolean checked ) {
                // For example, with three servers plus the footer the count is 4, so two checked
                // rows give the title "2/3". invalidate then makes onPrepareActionMode re-evaluate
                // which items are enabled.
                mode.setTitle(listView.getCheckedItemCount( ) + "/" + (listView.getCount( ) - 1));
                mode.invalidate( );
            }
        });
        listView.requestFocus( );


        CheckableListAdapter.ItemCheckListener listener = new CheckableListAdapter.ItemCheckListener() {
            @Override
            public void onItemToggle(int position) {
                // Flips the checked state of the row whose toggle the adapter reported.
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        };
        adapter = new CheckableListAdapter(getActivity(),listener, UserSettings.isDevBuild( ) );
        listView.setAdapter(adapter);
        // Plain taps outside the action mode reach onItemClick.
        listView.setOnItemClickListener( this );
        setHasOptionsMenu(true);


    }


     void showBottomMenu() {
        // Skipped once detached, because getBaseActivity needs a host.
        if( getActivity() != null ) {
            getBaseActivity().enterSelectionMode( );
            bottomMenu.setMenuVisibility( View.VISIBLE );
            bottomMenu.show( );
            addButton.setVisibility(View.GONE);

        }
    }


    void clearSelection() {
        if( getActivity() != null ) {
            getBaseActivity().exitSelectionMode( );
            bottomMenu.setMenuVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    public List<StorageEntry> getSelectedEntries(){
        List<StorageEntry> result = new ArrayList<>(  );
        // The array can keep positions whose value is false after rows are unchecked, so only true
        // entries are collected, in ascending position order.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for(int i=0; i< checked.size(); i++) {
            if( checked.valueAt( i ) ) {
                result.add(adapter.getEntry(checked.keyAt(i)));
            }
        }
        return result;
    }




    @Override
    public void onDetach( ) {
        ( (MainActivity) getActivity() ).removeFragmentListener( this );
        // The listener is removed before the base teardown, while getActivity() still returns the
        // MainActivity.
        super.onDetach( );
    }

    @Override
    public void onResume( ) {
        super.onResume( );
        // Reloads the saved servers every time the fragment returns to the foreground.
        setBusy( false );
    }

    @Override
    public void setBusy( boolean busy ) {
        if( getActivity() != null ) {
            // Despite its name, this only reloads the saved servers into the adapter and ignores
            // the busy flag. It does nothing once the fragment is detached.
            adapter.setEntries(StorageFactory.getNetworkFiles(getActivity()));
        }


    }

    @Override
    public boolean handleBack( ) {
        boolean result = false;
        // Back is consumed only to close an active selection; otherwise it is left to the caller.
        if( hasActionMode( ) ) {
            finishActionMode( );
            result = true;
        }
        return result;
    }


    @Override
    public void setCurrentPath( String path ) { }

    @Override
    public void refresh( ) { }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void  onCreateOptionsMenu ( final Menu menu, final MenuInflater inflater ) {
        inflater.inflate( com.smart.file.manager.commander.R.menu.location_list, menu );
    }

    @Override
    public int getSelectionKey() {
        // This fragment has no selection key, so it always reports 0.
        return 0;
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.REMOTE;
    }

    @Override
    public String getCurrentPath() {
        return null;
    }
    private boolean handleSelectAll( int id ) {
        boolean result = false;
        switch( id ) {
            case com.smart.file.manager.commander.R.id.menu_select_all: {

                // Compares against the adapter count, which does not include the footer. With
                // three entries all selected, the mode is finished; with two selected, rows 0 to 2
                // are checked and false is returned so the mode stays open.
                if( getSelectedEntries( ).size( ) == adapter.getCount( ) ) {
                    Analytics.getInstance( ).event("menu_actionbar", "deselect").put("loc", getViewerType().getLabel()).send();
                    finishActionMode( );
                    result = true;
                } else {
                    Analytics.getInstance( ).event("menu_actionbar", "select_all").put("loc", getViewerType().getLabel()).send();
                    for( int i = 0; i < adapter.getCount( ); i++ ) {
                        listView.setItemChecked( i, true );
                    }
                }

            }
        }
        return result;
    }




    @Override
    @SuppressLint
            ("NewApi")
    public boolean onOptionsItemSelected( MenuItem mi ) {
        boolean result = true;
        switch( mi.getItemId( ) ) {
            // Only add-location is handled here; every other item goes to the base class.
            case com.smart.file.manager.commander.R.id.menu_add_location: {
                Analytics.getInstance( ).event("menu_actionbar", "add_remote" ).put("loc", getViewerType().getLabel()).send();
                MainActivity activity = (MainActivity) getActivity( );
                activity.addRemote( );
                break;
            }

            default:
                result = super.onOptionsItemSelected( mi );
        }
        return result;
    }

    @Override
    public void paste() {

    }

    @Override
    public void onItemClick( AdapterView <?> parent, View v, int position, long id ) {
        // Only forwards the entry when the host is a MainActivity; otherwise the tap does nothing.
        StorageEntry item = adapter.getEntry(position );
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).findFragment( "remote_fragment" ).openEntry( item );
        }
    }

    public boolean isDragEnabled() {
        return false;
    }

    @Override
    public void  onDataChanged ( ) {
        setBusy(false);
    }




    private void setupFooter() {
        // Inflated without a parent, then added with isSelectable false so the footer cannot be
        // checked during selection.
        footerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate( com.smart.file.manager.commander.R.layout.network_list_footer,null );

      addButton = footerView.findViewById( com.smart.file.manager.commander.R.id.network_footer_bt_add );
                ((TextView)footerView.findViewById( com.smart.file.manager.commander.R.id.network_footer_bt_text )).setText(com.smart.file.manager.commander.R.string.menu_add_remote);
                listView.addFooterView( footerView, null, false );
                addButton.setOnClickListener( new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                Analytics.getInstance( ).event("menu_etc", "add_remote" ).put("loc", getViewerType().getLabel()).send();
                ((MainActivity) getActivity( )).addRemote();

            }
        } );
            }


    private void editItems( List <StorageEntry> dst) {
        // An empty selection opens no dialog.
        if (dst.size() == 0) {
            return;
        }
        StoragePath key = dst.get(0).getLocation();

        // While a command is using this storage, editing is refused with a toast and no dialog
        // appears.
        if(CommandService.isStorageInUse(key)) {
            Toast.makeText(getAppContext(), com.smart.file.manager.commander.R.string.error_storage_in_use, Toast.LENGTH_LONG).show();
            return;
        }

        ServerEditDialog  dialog = ServerEditDialog.newInstance( key );
        dialog.setTargetFragment( this, 0 );
        dialog.show( getFragmentManager( ), "edit" );


    }

    @Override
    public void onStatusChanged(StorageLocation2 loc, int command) {

            // Any status change reloads the list; the location and command arguments are ignored.
            setBusy(false);

    }

    private void renameItems( List <StorageEntry> dst) {
        if (dst.size() == 0) {
            return;
        }
        // Unlike edit, rename does not check whether the storage is in use.
        LocationRenameDialog dialog= LocationRenameDialog.newInstance( dst.get(0).getLocation() );
        dialog.setTargetFragment( this, 0 );
        dialog.show( getFragmentManager( ), "rename" );


    }

    private void deleteItems( List <StorageEntry> dst) {
        if (dst.size() == 0) {
            return;
        }
        // Collects the locations of every selected entry, so one dialog covers the whole batch.
        ArrayList<StoragePath> keys = new ArrayList<>();
        for(StorageEntry entry: dst) {
            keys.add(entry.getLocation());
        }

        DeleteFilesDialog dialog= DeleteFilesDialog.newInstance( keys );
        dialog.setTargetFragment( this, 0 );
        dialog.show( getFragmentManager( ), "delete" );


    }

    @Override
    public void onDeviceMode(StorageLocation2 loc, int quantity) {
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).findFragment( "remote_fragment" ).onDeviceMode( loc, quantity );
        }
    }

    @Override
    public void onModeChanged(int position) {
        // position is used as the deleted-item count, both to choose the plural form and as its
        // value. A count of 0 still shows a toast but does not reload the list.
        String message = getActivity().getResources().getQuantityString(com.smart.file.manager.commander.R.plurals.msg_deleted_items_plurals,
                position, position);
        Toast t = Toast.makeText(getActivity(),message, Toast.LENGTH_LONG);
        t.show();

        if(position >0){
            setBusy(false);
        }
    }

}
