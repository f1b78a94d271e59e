/*
 * Adapts the storage locations held by StorageRegistry into rows with an icon, a title and a
 * description. setMode picks which entries are shown and which row layout is used. It must run
 * before the list asks for any row, because items stays null until then. SDCARD rows are disabled
 * while LocalManager reports no secondary storage.
 */
package com.manager.smart.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.manager.smart.icon.LocationIcons;
import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.cache.StorageRegistry;
import com.manager.smart.smb.StoragePath;
import com.smart.file.manager.commander.R;

import java.util.List;

public class DesktopAdapter extends BaseAdapter {
	StorageRegistry source;
	private Context context;
	List<StoragePath> items;

	public DesktopAdapter(Context c, StorageRegistry src) {
		context = c;
		source = src;
	}

	private int mode;

	/**
	 * Mode 2 lists every registry entry and any other value only the main ones. Mode 1 also makes
	 * getView use the compact row layout.
	 */
	public void setMode(int mode) {
		this.mode = mode;

		if (mode == 2)
			items = source.getAllEntries();
		else
			items = source.getMainEntries();

		// Needed because both the entry list and the row layout may have changed.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public StoragePath getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id names a different entry after a mode change.
		return position;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		View view = convertView;
		
		if (view == null || !Integer.valueOf(mode).equals(view.getTag())) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled convertView keeps the layout of the mode it was inflated in, so it is
            // tagged with that mode and inflated anew when the mode differs.
            if (mode == 1) {
                view = vi.inflate(R.layout.desktop_simple_item, null);
            } else {
                view = vi.inflate(R.layout.desktop_item, null);
            }
            view.setTag(mode);
		}
		
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView info = (TextView) view.findViewById(R.id.info);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);

		StoragePath path = getItemAt(position);
		StorageLocation2 m = path.getType();

		icon.setImageDrawable(LocationIcons.getIconDrawable(context, m, null));

        name.setText(m.getTitle(context));
		info.setText(source.getLabel(path, false));

		// fall back to the compact description when the full one wraps
		if (info.getLineCount() > 1) {
			info.setText(source.getLabel(path, true));
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false makes the row unclickable while the secondary storage is unavailable.
		// Rows of other types fall through to the default answer.
		if (getItemAt(position).getType() == StorageLocation2.SDCARD) {
			if (!LocalManager.getInstance().isSecondaryAvailable()) {
				return false;
			}
		}

		return super.isEnabled(position);
	}

}
