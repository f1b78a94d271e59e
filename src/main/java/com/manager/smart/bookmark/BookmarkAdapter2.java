/*
 * Feeds a navigation list with three row kinds: fixed storage locations built from the current
 * device state, a separator, and bookmarks held by the LastVisitedManager store. Positions below
 * the fixed-row count map into the items list, the next position is the separator, and later
 * positions index the store's list. Storage usage and recycle-bin figures are filled in by a
 * background task. When that task finishes, it rebuilds the fixed rows, lets the store prune
 * entries and asks the list to redraw. Pin, delete and volume-settings actions from a row's popup
 * menu write back to the store or the activity.
 */
package com.manager.smart.bookmark;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.StorageVolumes;
import com.manager.smart.activity.BaseActivity;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.storage.MediaScanner;
import com.manager.smart.icon.LocationIcons;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.user.AppPreferences;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter2 extends BaseAdapter {

    private BaseActivity activity;
    private LastVisitedManager store;
    /**
     * Holds only the fixed rows and is rebuilt from scratch by rebuildItems, so an index into it
     * is valid only until the next storage load finishes.
     */
    private List<Bookmark> items;
    /**
     * Decides whether a HOME row leads the fixed rows; it is set once at construction.
     */
    private boolean showHome;

    /**
     * Used-space percentages and recycle-bin totals are written by StorageLoadTask. All start at
     * 0, so rows show 0% and an empty bin until the first load finishes.
     */
    private int mainStorageUsed = 0;
    private int sdCardUsed = 0;
    private long recycleBinSize = 0;
    private long recycleBinCount = 0;

    public BookmarkAdapter2(BaseActivity activity, LastVisitedManager store, boolean showHome) {
        this.activity = activity;
        this.store = store;
        items = new ArrayList<Bookmark>();
        this.showHome = showHome;
        // Builds the fixed rows synchronously so the list can draw at once, then starts the
        // asynchronous load that later fills in the numbers and rebuilds the rows again.
        rebuildItems();
        reloadStorageInfo();
    }

    public void reloadStorageInfo() {
        // Each call starts a new task and nothing here cancels an earlier one, so overlapping
        // loads each rebuild the rows when they finish.
        new StorageLoadTask().executeParallel();
    }

    public boolean isRecycleBinEmpty() {
        // Both totals must be zero; before the first load finishes this reports true because the
        // fields start at 0.
        return recycleBinSize == 0 && recycleBinCount == 0;
    }

    private void rebuildItems() {
        // Row order is fixed: optional HOME, main storage, then SD card only when secondary
        // storage is reported available, then system only when the show-system-files preference is
        // on, and the recycle bin last.
        items.clear();
        if(showHome)
            items.add(Bookmark.create(activity, StorageLocation2.HOME));
        items.add(Bookmark.create(activity, StorageLocation2.MAINSTORAGE));
        if(LocalManager.getInstance().isSecondaryAvailable())
            items.add(Bookmark.create(activity, StorageLocation2.SDCARD));
        if(AppPreferences.isShowSystemFiles(activity))
            items.add(Bookmark.create(activity, StorageLocation2.SYSTEM));
        items.add(Bookmark.create(activity, StorageLocation2.RECYCLE_BIN_CARD));
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, or view recycling
        // can hand a row a layout of the wrong type.
        return 3;
    }

    // 1 = fixed location, 0 = separator, 2 = stored entry
    @Override
    public int getItemViewType(int position) {
        // Example: with 4 fixed rows, positions 0-3 are type 1, position 4 is type 0 and position
        // 5 onward is type 2.
        if (position < items.size())
            return 1;
        else if (position == items.size())
            return 0;
        else 
            return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because one row, the separator, must not be clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the separator position, equal to the fixed-row count, is disabled; when the store
        // is empty that position lies past getCount and is never asked for.
        return position != items.size();
    }

    @Override
    public int getCount() {
        // The separator is counted only when stored bookmarks exist. Example: 4 fixed rows and 3
        // bookmarks give 4 + 3 + 1 = 8 rows; with no bookmarks there are just 4.
        return (store.getBookmarks().size() == 0) ? items.size() : items.size() + store.getBookmarks().size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Mirrors getItemViewType: the separator returns null, and a stored row subtracts the
        // fixed count plus one for the separator, so position 5 with 4 fixed rows reads bookmark
        // 0.
        if (position < items.size())
            return items.get(position);
        else if (position == items.size())
            return null;
        else
            return store.getBookmarks().get(position - items.size() - 1);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an entry when the rows are rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each branch relies on convertView having been inflated for the same type, which the
        // view-type methods ensure, so casting the tag to that branch's holder matches.
        int type = getItemViewType(position);
        if (type == 2) {
            final OpenedItemHolder holder;
            // A recycled row already carries its holder in the tag; a new row is inflated and its
            // child views are looked up once and cached.
            if (convertView != null) {
                holder = (OpenedItemHolder)convertView.getTag();
            } else {
                convertView = LayoutInflater.from(activity).inflate(R.layout.nav_opened_list_item, parent, false);
                holder = new OpenedItemHolder();
                holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
                holder.nameLabel = (TextView)convertView.findViewById(R.id.name);
                holder.descriptionLabel = (TextView)convertView.findViewById(R.id.description);
                holder.pathLabel = (TextView)convertView.findViewById(R.id.path);
                holder.menuButton = (ImageView)convertView.findViewById(R.id.button);
                convertView.setTag(holder);
            }
            final Bookmark bookmark = (Bookmark) getItem(position);
            holder.iconView.setImageResource(LocationIcons.getSmallIconRes(bookmark.getLocation(), null));
            String primaryText = StorageLocation2.getTitle(activity, bookmark.getLocation(), bookmark.getLocationIndex());
            String secondaryText = StorageLocation2.getSubtitle(activity, bookmark.getLocation(), bookmark.getLocationIndex());
            holder.nameLabel.setText(primaryText);
            // A subtitle, when present, is wrapped in parentheses; otherwise the label is hidden
            // so it takes no space.
            if (secondaryText != null) {
                holder.descriptionLabel.setText("(" + secondaryText + ")");
                holder.descriptionLabel.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionLabel.setVisibility(View.GONE);
            }
            String path = bookmark.getPath();
            // An empty or root path adds nothing to the location title, so the path line is shown
            // only for a deeper path.
            if (path != null && !"".equals(path) && !"/".equals(path)) {
                holder.pathLabel.setText(bookmark.getPath());
                holder.pathLabel.setVisibility(View.VISIBLE);
            } else {
                holder.pathLabel.setVisibility(View.GONE);
            }
            holder.menuButton.setVisibility(View.VISIBLE);
            final OpenedItemHolder menuHolder = holder;
            // The listener is replaced on every bind so it acts on the bookmark now shown, not the
            // one the recycled row held before.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a pinned row the button refreshes the entry's timestamp in the store and
                    // redraws instead of opening the menu; only unpinned rows get the popup.
                    if (store.isPinned(bookmark)) {
                        store.updateTimestamp(bookmark);
                        notifyDataSetChanged();
                    } else {
                        showItemMenu(bookmark, menuHolder.menuButton);
                    }
                }
            });
            // a timestamp of -5 marks a pinned entry
            if (store.isPinned(bookmark)) {
                holder.menuButton.setImageResource(R.drawable.ic_pin_accent);
            } else {
                holder.menuButton.setImageResource(R.drawable.ic_list_more_vert);
            }
        }
        else if (type == 0) {
            // The separator has no data to bind, so a recycled view is returned unchanged.
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.nav_separator, parent, false);
        } else {
            final FixedItemHolder holder;
            if (convertView != null) {
                holder = (FixedItemHolder)convertView.getTag();
            } else {
                convertView = LayoutInflater.from(activity).inflate(R.layout.nav_fixed_list_item, parent, false);
                holder = new FixedItemHolder();
                holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
                holder.nameLabel = (TextView)convertView.findViewById(R.id.name);
                holder.descriptionLabel = (TextView)convertView.findViewById(R.id.description);
                holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
                holder.textContainer = convertView.findViewById(R.id.text_container);
                convertView.setTag(holder);
            }
            Bookmark bookmark = (Bookmark) getItem(position);
            // The icon choice looks only at the byte size, so a bin with items but zero bytes
            // shows the empty icon.
            if (bookmark.getLocation() == StorageLocation2.RECYCLE_BIN_CARD) {
                if (recycleBinSize > 0) {
                    holder.iconView.setImageResource(R.drawable.icon_recycle_bin_full_s);
                } else {
                    holder.iconView.setImageResource(R.drawable.icon_recycle_bin_s);
                }
            } else {
                holder.iconView.setImageResource(LocationIcons.getSmallIconRes(bookmark.getLocation(), null));
            }
            String primaryText = StorageLocation2.getTitle(activity, bookmark.getLocation(), bookmark.getLocationIndex());
            holder.nameLabel.setText(primaryText);
            // Load results are percentages, so the bar maximum is set to 100 on every bind.
            holder.progressBar.setMax(100);
            if (bookmark.getLocation() == StorageLocation2.MAINSTORAGE) {
                // Storage rows get 5 dp of top padding and a visible bar. Every other row hides
                // the bar and resets the padding to 0, which is needed because a recycled view may
                // come from a storage row.
                holder.textContainer.setPadding(0, AppUtils.dpToPx(activity, 5), 0, 0);
                applyUsageBar(activity, holder.progressBar, mainStorageUsed);
            } else if (bookmark.getLocation() == StorageLocation2.SDCARD) {
                holder.textContainer.setPadding(0, AppUtils.dpToPx(activity, 5), 0, 0);
                applyUsageBar(activity, holder.progressBar, sdCardUsed);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.textContainer.setPadding(0, 0, 0, 0);
            }
            String secondaryText = null;
            // The description is the formatted recycle-bin size or a used percentage; HOME and
            // SYSTEM get none, so their label is hidden.
            if (bookmark.getLocation() == StorageLocation2.RECYCLE_BIN_CARD) {
                secondaryText = FileUtils.formatShortSize(activity, recycleBinSize);
            } else if (bookmark.getLocation() == StorageLocation2.MAINSTORAGE) {
                secondaryText = AppUtils.formatPercent(mainStorageUsed);
            } else if (bookmark.getLocation() == StorageLocation2.SDCARD) {
                secondaryText = AppUtils.formatPercent(sdCardUsed);
            }
            if (secondaryText != null) {
                holder.descriptionLabel.setText(secondaryText);
                holder.descriptionLabel.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionLabel.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public void showItemMenu(final Bookmark bookmark, View anchor) {
        // The menu is anchored to the row's button, and its settings entry is shown only when the
        // bookmark's location is a USB volume.
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenuInflater().inflate(R.menu.nav_opened_item, menu.getMenu());
        MenuItem item = menu.getMenu().findItem(R.id.menu_settings);
        if (StorageLocation2.isUsbVolume(bookmark.getLocation())) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Pin and delete change the store and redraw the list, while settings hands the
                // bookmark's storage path to the activity. Every click is reported as handled.
                switch (item.getItemId()) {
                case R.id.menu_pin:
                    store.pin(bookmark);
                    notifyDataSetChanged();
                    break;
                case R.id.menu_delete:
                    store.removeBookmark(bookmark);
                    notifyDataSetChanged();
                    break;
                case R.id.menu_settings:
                    activity.openVolumeSettings(bookmark.getStoragePath());
                    break;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Cached child views of a fixed row, kept in the row's tag.
     */
    public static class FixedItemHolder {
        ImageView iconView;
        TextView nameLabel;
        TextView descriptionLabel;
        View textContainer;
        ProgressBar progressBar;
    }

    /**
     * Cached child views of a stored-bookmark row, kept in the row's tag.
     */
    public static class OpenedItemHolder {
        ImageView iconView;
        TextView nameLabel;
        TextView pathLabel;
        TextView descriptionLabel;
        ImageView menuButton;
    }

    /**
     * Gathers storage and recycle-bin figures off the UI thread and applies them to the list in
     * onPostExecute.
     */
    class StorageLoadTask extends PriorityAsyncTask<Void, Void, Void> {

        StorageLoadTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes straight into the adapter's fields; the redraw requested in onPostExecute is
            // what puts the new values on screen.
            String mainPath = LocalManager.getInstance().getPrimaryPath();
            mainStorageUsed = FileUtils.getUsedPercent(mainPath);
            // When secondary storage is unavailable, sdCardUsed keeps its previous value, but
            // rebuildItems then leaves out the SD row, so that value is not shown.
            if (LocalManager.getInstance().isSecondaryAvailable()) {
                String sdPath = LocalManager.getInstance().getSecondaryPath();
                sdCardUsed = FileUtils.getUsedPercent(sdPath);
            }
            recycleBinSize = LocalManager.getInstance().getRecycleBinSize(null);
            recycleBinCount = LocalManager.getInstance().getRecycleBinCount(null);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Rebuilding here picks up changes in SD availability or the system-files preference
            // since the last load, and removeInaccessible lets the store drop entries before the
            // redraw.
            rebuildItems();
            store.removeInaccessible();
            notifyDataSetChanged();
        }
    }

    /**
     * Sets and shows the bar, then colors it with one pair of fixed colors when percent is at or
     * above the usage limit from StorageVolumes and another pair below it. Example: with a limit
     * of 90, a value of 90 takes the first pair and 89 the second.
     */
    static void applyUsageBar(Context context, ProgressBar bar, int percent) {
        bar.setProgress(percent);
        bar.setVisibility(View.VISIBLE);
        if (percent >= StorageVolumes.getStorageUsageLimit(context)) {
            // With tint support, both the progress and the background are tinted; otherwise only
            // the progress drawable gets a SRC_IN color filter and the background keeps its look.
            if (FeatureFlags.hasTintSupport()) {
                MediaScanner.setProgressTint(bar, ColorStateList.valueOf(-2937041));
                MediaScanner.setProgressBackgroundTint(bar, ColorStateList.valueOf(-12846));
            } else {
                bar.getProgressDrawable().setColorFilter(-2937041, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (FeatureFlags.hasTintSupport()) {
                MediaScanner.setProgressTint(bar, ColorStateList.valueOf(-12810258));
                MediaScanner.setProgressBackgroundTint(bar, ColorStateList.valueOf(-5123853));
            } else {
                bar.getProgressDrawable().setColorFilter(-12810258, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
