/*
 * Lists the configured cloud accounts in a multi-select ListView with a footer "add cloud" button,
 * plus a bottom menu to rename or delete the selected accounts. setBusy loads entries from
 * StorageFactory.getCloudFiles on resume, when the fragment is shown again, and when data, status
 * or delete-count callbacks arrive. Starting multi-choice mode puts the activity in selection
 * mode, shows the bottom menu and hides the add button; ending it reverses this. A tapped entry is
 * passed to the fragment registered as "cloud_fragment". The fragment registers as a MainActivity
 * listener on attach and resume.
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
import com.manager.smart.dialog.DeleteItemsDialog;
import com.manager.smart.dialog.LocationRenameDialog;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.listener.ModeListener;
import com.manager.smart.listener.StatusListener;
import com.manager.smart.smb.StorageFactory;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.task.PasteManager;
import com.manager.smart.user.UserSettings;
import com.manager.smart.widget.BottomMenu;
import com.manager.smart.widget.CheckableListAdapter;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.List;

public class CloudListFragment extends BaseFileFragment
        implements AdapterView.OnItemClickListener,
        MainActivity.ActivityFragmentListener, ModeListener, StatusListener {
    private CheckableListAdapter adapter;
    private ListView listView;
    /**
     * Not selectable, yet counted by listView.getCount; the action-mode title subtracts it.
     */
    private LinearLayout footerView;
    private View addButton;

    private BottomMenu bottomMenu;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).addFragmentListener(this);
    }

    /**
     * Removes the listener registered in onAttach and onResume, so activity events stop reaching this fragment
     * while it is paused.
     */
    @Override
    public void onPause() {
        ((MainActivity) getActivity()).removeFragmentListener(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Remove pathbar.
        view.findViewById(R.id.pathbar).setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        // Pull-to-refresh is off; the list reloads only through setBusy.
        swipeRefresh.setEnabled(false);

        // Attach bottom menu.
        bottomMenu = new BottomMenu(((android.support.v7.app.AppCompatActivity) getActivity()), view.findViewById(R.id.bottom_menu_layout));

        // Rename button action
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename, R.drawable.ic_rename,
                new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Only the first checked location reaches the rename dialog.
                        Analytics.getInstance().event("menu_bottom", "rename_location")
                                .param("loc", getViewerType().getLabel()).send();
                        // Show location rename dialog with selected entry.
                        showRenameDialog(getCheckedLocations());
                        // Hide Action Mode
                        finishActionMode();
                    }
                });

        // Delete button action
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete,
                new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        Analytics.getInstance().event("menu_bottom", "delete_location").send();
                        // Show delete dialog with selected entry.
                        showDeleteDialog(getCheckedLocations());
                        // Hide Action Mode
                        finishActionMode();
                    }
                });

        listView = (ListView) view.findViewById(R.id.list);
        addFooter();

        // Deleting multi-items is possible.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The action menu is never changed after creation.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Order matters: the action mode is cleared first, then the bottom menu is hidden
                // and the add button restored.
                clearActionMode();
                clearSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // A pending paste is cancelled before selection mode begins.
                if (PasteManager.getInstance().canPaste()) {
                    onCancelPaste(false);
                }
                onActionModeCreated(mode, menu, R.menu.location_list_selection);
                startSelectionMode();
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Select-all returns false, so the action mode stays open with every row checked.
                if (handleMenuItem(item.getItemId())) {
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // One is subtracted for the footer; with 3 accounts and 2 checked, getCount is 4
                // and the title reads "2/3".
                mode.setTitle(listView.getCheckedItemCount() + "/"
                        + (listView.getCount() - 1));
                mode.invalidate();
            }
        });
        listView.requestFocus();

        CheckableListAdapter.ItemCheckListener itemCheckListener = new CheckableListAdapter.ItemCheckListener() {
            @Override
            public void onItemToggle(int position) {
                // Toggling from a row's check control goes through setItemChecked, so
                // onItemCheckedStateChanged updates the title.
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }

        };

        adapter = new CheckableListAdapter(getActivity(), itemCheckListener, UserSettings.isDevBuild());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).addFragmentListener(this);
        // Re-registers the listener removed in onPause and reloads the account list.
        setBusy(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again: an account may have gone meanwhile (one whose sign-in the server refused).
        if (!hidden) {
            setBusy(false);
        }
    }

    void startSelectionMode() {
        if (getActivity() == null) {
            return;
        }
        getBaseActivity().enterSelectionMode();
        bottomMenu.setMenuVisibility(View.VISIBLE);
        bottomMenu.show();
        addButton.setVisibility(View.GONE);
    }

    void clearSelection() {
        if (getActivity() == null) {
            return;
        }

        getBaseActivity().exitSelectionMode();
        bottomMenu.setMenuVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void setCurrentPath(String path) {
    }

    @Override
    public String getCurrentPath() {
        return null;
    }

    @Override
    public void setBusy(boolean refresh) {
        if (getActivity() == null) {
            return;
        }

        // The refresh flag is ignored; the adapter is always refilled from the stored cloud
        // entries.
        adapter.setEntries(StorageFactory.getCloudFiles(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.location_list, menu);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_location:
                Analytics.getInstance().event("menu_actionbar", "add_cloud").send();
                ((MainActivity) getActivity()).showAddCloud();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean handleMenuItem(int itemId) {
        switch (itemId) {

            case R.id.menu_select_all:
                // The raw adapter has no footer, so equal counts mean every account is checked and
                // this press deselects by ending the action mode.
                if (getCheckedLocations().size() == adapter.getCount()) {
                    Analytics.getInstance().event("menu_actionbar", "deselect").param("loc", getViewerType().getLabel()).send();
                    finishActionMode();
                    return true;
                } else {
                    Analytics.getInstance().event("menu_actionbar", "select_all").param("loc", getViewerType().getLabel()).send();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                }
                break;
        }

        // False tells the action mode to stay open; unknown ids also end here.
        return false;
    }

    public List<StoragePath> getCheckedLocations() {
        List<StoragePath> checkedLocations = new ArrayList<StoragePath>();
        // The sparse array can hold positions whose value is false, so only true values are
        // collected.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                // keyAt gives the list position, which matches the adapter position because the
                // list has no header.
                checkedLocations.add(adapter.getEntry(checked.keyAt(i)).getLocation());
            }
        }
        return checkedLocations;
    }

    @Override
    public boolean handleBack() {
        // Back first closes an open selection and consumes the press.
        if (hasActionMode()) {
            finishActionMode();
            return true;
        }
        return false;
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.CLOUD;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onDataChanged() {
        setBusy(false);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void paste() {
        return;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer cannot reach this listener because it was added as not selectable.
        StorageEntry networkFileEntry = adapter.getEntry(position);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).findFragment("cloud_fragment").openEntry(networkFileEntry);
        }
    }

    @Override
    public int getSelectionKey() {
        return 0;
    }

    private void addFooter() {
        // Footer layout with the add cloud button
        footerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.network_list_footer, null);
        addButton = footerView.findViewById(R.id.network_footer_bt_add);
        ((TextView) footerView.findViewById(R.id.network_footer_bt_text)).setText(R.string.menu_add_cloud);

        // Passing false makes the footer unselectable, so it is skipped by item clicks and checks.
        listView.addFooterView(footerView, null, false);
        addButton.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onDebouncedClick(View v) {
                Analytics.getInstance().event("menu_etc", "add_cloud").send();
                ((MainActivity)getActivity()).showAddCloud();
            }

        });
    }

    private void showDeleteDialog(List<StoragePath> checkedLocations) {
        // An empty selection opens no dialog; the dialog targets this fragment with request code
        // 1001.
        if (checkedLocations.size() != 0) {
            DeleteItemsDialog dialog = DeleteItemsDialog.newInstance(checkedLocations);
            dialog.setTargetFragment(this, 1001);
            dialog.show(getFragmentManager(), "delete");
        }
    }

    private void showRenameDialog(List<StoragePath> checkedLocations) {
        if (checkedLocations.size() == 0) {
            return;
        }

        // Only the first checked location is renamed, even when several are checked.
        LocationRenameDialog dialog = LocationRenameDialog.newInstance(checkedLocations.get(0));
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "rename");

    }

    @Override
    public void onDeviceMode(StorageLocation2 type, int devId) {
        // Forwarded to the "cloud_fragment" fragment, and only when hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).findFragment("cloud_fragment").onDeviceMode(type, devId);
        }
    }

    @Override
    public void onModeChanged(int count) {
        // The plural string gets count as both quantity and argument, so 2 yields the two-item
        // message.
        String message = getActivity().getResources().getQuantityString(
                R.plurals.msg_deleted_items_plurals, count, count);

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        // The list reloads only when at least one item was deleted.
        if (count > 0) {
            setBusy(false);
        }

    }

    @Override
    public void onStatusChanged(StorageLocation2 type, int devId) {
        // Any status change for any location reloads the cloud list.
        setBusy(false);
    }

}
