package com.manager.smart.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.StorageEntry;
import com.manager.smart.icon.LocationIcons;
import com.manager.smart.smb.StorageFactory;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List rows of network places (layout location_list_item without its check mark), in two modes:
 * forCloud/forRemote list the kinds of connection that can be added (AddConnectionDialog),
 * createCloudChooser/createRemoteChooser list the saved cloud accounts or servers
 * (NetworkChooserDialog).
 */
public class CloudOrRemoteChooser extends BaseAdapter {

    /**
     * One row: the kind (type = location) and its name; index is the saved slot, or
     * NEW_CONNECTION for a kind to add.
     */
    public static class NetworkItem {
        /**
         * Marks a row that offers a kind to add. A saved row carries its location's index here
         * instead.
         */
        public static final int NEW_CONNECTION = -100;
        public final StorageLocation2 type;
        public final StorageLocation2 location;
        public final String name;
        public final int index;
        final String summary;

        NetworkItem(StorageLocation2 type, String name, int index, String summary) {
            this.type = type;
            // location is always the same value as type, so a caller can read either field.
            this.location = type;
            this.name = name;
            this.index = index;
            this.summary = summary;
        }
    }

    /**
     * The order of this array is the order of the rows.
     */
    private static final StorageLocation2[] CLOUD_KINDS = {StorageLocation2.DROPBOX,
            StorageLocation2.GOOGLEDRIVE, StorageLocation2.ONEDRIVE, StorageLocation2.YANDEX, StorageLocation2.BOX};
    private static final StorageLocation2[] REMOTE_KINDS = {StorageLocation2.SMB,
            StorageLocation2.FTP, StorageLocation2.SFTP, StorageLocation2.WEBDAV};

    private final Context context;
    private final List<NetworkItem> items;

    private CloudOrRemoteChooser(Context context, List<NetworkItem> items) {
        this.context = context;
        this.items = items;
    }

    /** The cloud services an account can be added for. */
    public static CloudOrRemoteChooser forCloud(Context context) {
        return kinds(context, CLOUD_KINDS);
    }

    /** The server protocols a server can be added for. */
    public static CloudOrRemoteChooser forRemote(Context context) {
        return kinds(context, REMOTE_KINDS);
    }

    /** The saved cloud accounts. */
    public static CloudOrRemoteChooser createCloudChooser(Context context) {
        return saved(context, StorageFactory.getCloudFiles(context));
    }

    /** The saved servers. */
    public static CloudOrRemoteChooser createRemoteChooser(Context context) {
        return saved(context, StorageFactory.getNetworkFiles(context));
    }

    private static CloudOrRemoteChooser kinds(Context context, StorageLocation2[] kinds) {
        List<NetworkItem> items = new ArrayList<>();
        for (StorageLocation2 kind : kinds) {
            items.add(new NetworkItem(kind, kind.getTitle(context), NetworkItem.NEW_CONNECTION, null));
        }
        return new CloudOrRemoteChooser(context, items);
    }

    private static CloudOrRemoteChooser saved(Context context, List<StorageEntry> entries) {
        List<NetworkItem> items = new ArrayList<>();
        for (StorageEntry entry : entries) {
            // The row keeps the saved location's type and index, so the chooser can reopen that
            // exact saved slot.
            items.add(new NetworkItem(entry.getLocation().getType(), entry.getTitle(),
                    entry.getLocation().getIndex(), entry.getSummary()));
        }
        return new CloudOrRemoteChooser(context, items);
    }

    public NetworkItem getNetworkItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getNetworkItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The list never changes after construction, so a position is a stable id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every view in it is set below, so nothing of the
        // previous row stays.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.location_list_item, parent, false);
        NetworkItem item = getNetworkItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(LocationIcons.getSmallIconRes(item.type, null));
        ((TextView) row.findViewById(R.id.title)).setText(item.name);
        TextView summary = (TextView) row.findViewById(R.id.summary);
        summary.setText(item.summary);
        // Kind rows carry a null summary, and GONE keeps them from holding an empty second line.
        // Visibility is set both ways because a recycled row may come from the other mode.
        summary.setVisibility(item.summary == null ? View.GONE : View.VISIBLE);
        // location_list_item has a check mark, and these rows always hide it.
        row.findViewById(R.id.check).setVisibility(View.GONE);
        return row;
    }
}
