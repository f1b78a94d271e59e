package com.manager.smart.widget;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.smart.appinfo.AppInfo;
import com.manager.smart.listener.SelectionListener;
import com.manager.smart.thumbnail.ThumbnailLoader;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One page of the app manager's pager (layout app_list_page): the apps of one category in a list
 * with a multiple-choice action mode. A tap opens the app, the icon opens its details, a long tap
 * or the check box starts the selection; the owner is told through its SelectionListener.
 */
public class AppListPage implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {
    private final Activity activity;
    private final SelectionListener listener;
    private final View view;
    private final ListView listView;
    private final ThumbnailLoader thumbnailLoader;
    private final AppAdapter adapter = new AppAdapter();
    private List<AppInfo> apps = new ArrayList<>();
    private List<AppInfo> shown = apps;
    private String keyword = "";
    private ActionMode actionMode;

    public AppListPage(Activity activity, SelectionListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.thumbnailLoader = new ThumbnailLoader(activity, null);
        view = LayoutInflater.from(activity).inflate(R.layout.app_list_page, null, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(this);
    }

    public View getView() {
        return view;
    }

    /** Replaces the page's apps; a filter typed earlier is applied to the new list. */
    public void setApps(List<AppInfo> apps) {
        finishActionMode();
        this.apps = apps;
        listView.setEmptyView(view.findViewById(R.id.empty_text));
        filter(keyword);
    }

    /** Shows only the apps whose label or package name contains the keyword (case-insensitive). */
    public void filter(String keyword) {
        this.keyword = keyword == null ? "" : keyword.trim();
        finishActionMode();
        if (this.keyword.isEmpty()) {
            shown = apps;
        } else {
            String k = this.keyword.toLowerCase(Locale.getDefault());
            List<AppInfo> list = new ArrayList<>();
            for (AppInfo app : apps) {
                if (app.getLabel().toLowerCase(Locale.getDefault()).contains(k)
                        || app.getPackageName().toLowerCase(Locale.getDefault()).contains(k)) {
                    list.add(app);
                }
            }
            shown = list;
        }
        adapter.notifyDataSetChanged();
    }

    public List<AppInfo> getCheckedItems() {
        List<AppInfo> checked = new ArrayList<>();
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        if (positions != null) {
            for (int i = 0; i < positions.size(); i++) {
                int position = positions.keyAt(i);
                if (positions.valueAt(i) && position < shown.size()) {
                    checked.add(shown.get(position));
                }
            }
        }
        return checked;
    }

    public void uncheckAll() {
        if (actionMode != null) {
            actionMode.finish();
        } else {
            listView.clearChoices();
            adapter.notifyDataSetChanged();
        }
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public boolean hasActionMode() {
        return actionMode != null;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void invalidateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        listener.onItemSelected(shown.get(position));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        listener.onPrepareActionMode(mode, menu);
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        adapter.notifyDataSetChanged();
        listener.onItemsDeselected(getCheckedItems());
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_select_all) {
            for (int i = 0; i < shown.size(); i++) {
                listView.setItemChecked(i, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        adapter.notifyDataSetChanged();
        listener.clearSelection();
    }

    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View item = convertView != null ? convertView
                    : LayoutInflater.from(activity).inflate(R.layout.app_list_item, parent, false);
            final AppInfo app = getItem(position);
            ((TextView) item.findViewById(R.id.name)).setText(app.getLabel());
            ((TextView) item.findViewById(R.id.info)).setText(
                    app.formatSize(activity) + ", " + app.formatDate(activity, null));
            ImageView icon = (ImageView) item.findViewById(R.id.icon);
            thumbnailLoader.displayThumb(app, icon);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemDeselected(app);
                }
            });
            CheckBox checkBox = (CheckBox) item.findViewById(R.id.checkbox);
            checkBox.setChecked(listView.isItemChecked(position));
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.setItemChecked(position, ((CheckBox) v).isChecked());
                }
            });
            return item;
        }
    }
}
