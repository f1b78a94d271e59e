package com.manager.smart.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.manager.smart.cache.StorageEntry;
import com.manager.smart.icon.LocationIcons;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of saved locations (remote servers, cloud accounts): icon, name and detail, with a check
 * box that toggles the row in the list's multiple choice.
 */
public class CheckableListAdapter extends BaseAdapter {

    /**
     * Told when the check box of a row is tapped.
     */
    public interface ItemCheckListener {
        void onItemToggle(int position);
    }

    private final Context context;
    private final ItemCheckListener listener;
    /**
     * Whether this is a development build; the callers pass it, the rows look the same either way.
     */
    private final boolean devBuild;
    private List<StorageEntry> entries = new ArrayList<StorageEntry>();

    public CheckableListAdapter(Context context, ItemCheckListener listener, boolean devBuild) {
        this.context = context;
        this.listener = listener;
        this.devBuild = devBuild;
    }

    public void setEntries(List<StorageEntry> entries) {
        this.entries = entries != null ? entries : new ArrayList<StorageEntry>();
        notifyDataSetChanged();
    }

    public StorageEntry getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.location_list_item, parent, false);
        }
        StorageEntry entry = getEntry(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(
                LocationIcons.getSmallIconRes(entry.getLocation().getType(), null));
        ((TextView) row.findViewById(R.id.title)).setText(entry.getTitle());
        ((TextView) row.findViewById(R.id.summary)).setText(entry.getSummary());
        row.findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemToggle(position);
            }
        });
        return row;
    }
}
