/*
 * Adapts a list of FileItem rows for a file browser, choosing the row layout and the fields shown
 * from an integer view mode. getView inflates a layout once per recycled view and hands binding to
 * a FileViewHolder, which redraws the thumbnail only when the row's item key changes but rebinds
 * text, badges and progress bars every time. Sizes, child counts and detail text not yet known for
 * local items are filled by a MetadataLoadTask in the background, which writes back only if the
 * holder still shows the same item. Flags such as showSize, showPath and the progress totals are
 * adapter-wide state read by every holder while binding, and addAll, clear and the list scans
 * synchronize on one lock.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.appinfo.AppInfo;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.icon.LocationIcons;
import com.manager.smart.network.NetworkStateMonitor;
import com.manager.smart.smb.DriveCacheProvider;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileTypes;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.RecycleBin;
import com.manager.smart.thumbnail.ThumbnailLoader;
import com.manager.smart.user.UserSettings;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileItem> {
	
	/**
	 * Tint lists for the playback badge, loaded once from the first adapter's context and shared
	 * by every adapter instance.
	 */
	private static ColorStateList idleColor;
	private static ColorStateList playingColor;

	private Context context;
	private FileSystem listing;
	/**
	 * Picks the layout and the bound fields: 0, 1 and 20 inflate filelist_item, 2 filegrid_item, 3
	 * searchlist_item, 10 file_media_list_item, 12 and 16 file_media_grid_item; mode 1 also shows
	 * a details line.
	 */
	private int viewMode;
	private ThumbnailLoader thumbnailLoader; 
	/**
	 * Passed to countChildren, getSizeText and listChildren; it has no other use here.
	 */
	private boolean checkable;
	
	/**
	 * Guards addAll, clear and the scanning methods below.
	 */
	private Object lock = new Object();
	private boolean showProgress=false;
	private boolean showSize=false;
	private boolean showPath=false;
	private boolean showVolumeIcon=false;
	/**
	 * Divisor for the per-row percentage text and the second progress layer; set from the first
	 * argument of setProgressTotals.
	 */
	private long maxSize;
	/**
	 * Divisor for the first progress layer; set from the second argument of setProgressTotals.
	 */
	private long totalSize;
	private boolean showCheckbox=false;
	private OnItemCheckListener checkListener;
	private StorageLocation2 category;
	/**
	 * While true, bindDetails starts no thumbnail loads.
	 */
	private boolean selectionMode;
    /**
     * True only for the NEW_FILES location, where rows carry a date header.
     */
    private boolean showSections;
	/** Entries of an open archive: each has a working copy (getFile) that can be newer than the entry. */
	private boolean isArchiveFile;
    /**
     * Both stay null when reading the platform formats throws a SecurityException in the
     * constructor.
     */
    DateFormat dateFormat, timeFormat;
	
	
	public interface OnItemCheckListener {
		void onItemChecked(int position);
	}

	@SuppressWarnings("deprecation")
	public FileListAdapter(Context context, List<FileItem> objects, FileSystem fileSystem, ThumbnailLoader thumbnailLoader, int viewMode, OnItemCheckListener checkListener, boolean showCheckbox) {
		super(context, 0, objects);
		this.context = context;
		listing = fileSystem;
		this.viewMode = viewMode;
		this.thumbnailLoader = thumbnailLoader;
		this.checkListener = checkListener;
		this.showCheckbox = showCheckbox;
        this.category = fileSystem.getLocation();
        try {
            this.dateFormat = android.text.format.DateFormat.getDateFormat(this.context);
            this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
        } catch (SecurityException e) {
        }
		// Only the first construction loads the colors; later adapters reuse them.
		if (idleColor == null){
			idleColor = ContextCompat.getColorStateList(context, R.color.music_icon_not_playing);
			playingColor =  ContextCompat.getColorStateList(context, R.color.music_icon_playing);
		}
        // Section headers are decided once here, so the layout choice and bindViews both follow
        // the location fixed at construction.
        if (category == StorageLocation2.NEW_FILES) {
            showSections = true;
        } else {
            showSections = false;
        }
	}
	
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		notifyDataSetChanged();
	}
	
	public void setIsArchiveFile(boolean isArchiveFile) {
		this.isArchiveFile = isArchiveFile;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}
	
	
	public boolean getSelectionMode() {
		return selectionMode;
	}
	

	/**
	 * Only leaving selection mode forces a redraw, so thumbnail loads skipped while selecting get
	 * started on rebind.
	 */
	public void setSelectionMode(boolean selectionMode){
		this.selectionMode = selectionMode;
		if (!this.selectionMode){
			notifyDataSetChanged();
		}
	}
	
	public ThumbnailLoader getThumbnailLoader() {
		return thumbnailLoader; 
	}
	
	private int getLayoutResId() {
		int resId = 0;
		switch(viewMode) {
		case 0:
        case 1:
		case 20:
			resId = showSections ? R.layout.filelist_item_with_section : R.layout.filelist_item;
			break;
		case 2:
			resId = R.layout.filegrid_item;
			break;
		case 3:
			resId = R.layout.searchlist_item;
			// Side effect: mode 3 turns on path display before the holder of the inflated row is
			// built, so bindViews already sees showPath true.
			setShowPath(true);
			break;
		case 10:
			resId = R.layout.file_media_list_item;
			break;
		case 12:
		case 16:
			resId = R.layout.file_media_grid_item;
			break;
		}
		return resId;
	}
	
	/**
	 * Directories in media modes use the location's thumbnail and other directories the file icon
	 * with a count != 0 flag, so the unknown count -1 counts as non-empty. Files use the item's
	 * icon, inset by 4 dp in mode 10 and 8 dp in modes 12 and 16, or the default icon in list
	 * modes.
	 */
	private Drawable getThumbnail(FileItem item, boolean isDirectory, int count) {
		if (isDirectory) {
			switch(viewMode) {
			case 10:
			case 12:
			case 16:
				return LocationIcons.getThumbnailDrawable(getContext(), item.getLocation());
			default:
				return LocationIcons.getFileIconDrawable(getContext(), item, count!=0, false);
			}
		} else {
			switch(viewMode) {
			case 2:
				return item.getIcon();
			case 10:
				return new InsetDrawable(item.getIcon(), AppUtils.dpToPx(getContext(), 4));
			case 12:
			case 16:
				return new InsetDrawable(item.getIcon(), AppUtils.dpToPx(getContext(), 8));
			default:
				return item.getDefaultIcon();
			}
		}
	}
	
	/**
	 * A recycled convertView carries its holder in its tag, so inflation and view lookups happen
	 * once per view. An index that has gone out of range is reported and the row is returned with
	 * its previous content.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FileViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(getLayoutResId(), parent, false);
			holder = new FileViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}
		try {
			FileItem item = getItem(position);
			holder.bind(item, position);
	    } catch(IndexOutOfBoundsException e) {
	    	Reporter.newReport().setMessage("!! INDEX OUT OF BOUND !!").setCause(e).send();
	    }		
		return convertView;
	}

    /**
     * Compares calendar year, month and day through the deprecated Date getters in the default
     * time zone; 23:59 and 00:01 on consecutive days differ.
     */
    private boolean isSameDay(Date date1, Date date2) {
        return date1.getYear() == date2.getYear()
                && date1.getMonth() == date2.getMonth()
                && date1.getDate() == date2.getDate();
    }

	/**
	 * Remote-protocol items get full thumbnail loading only while Wi-Fi is connected; all other
	 * items always do.
	 */
	private boolean isItemSelectable(FileItem item) {
		if (StorageLocation2.isRemoteProtocol(item.getLocation())) {
			return NetworkStateMonitor.getInstance().isWifiConnected();
        }
        return true;
    }
	
	/**
	 * Enables both the progress bars and the size display. The first argument becomes maxSize
	 * (percent text and second layer), the second totalSize (first layer).
	 */
	public void setProgressTotals(long min, long max) {
		showProgress = true;
		showSize = true;
		maxSize = min;
		totalSize = max;
	}
	
	public void enableSizes(){
		showSize = true;
	}
	
	public void setShowPath(boolean show){
		showPath = show;
	}
	
	public void setShowVolumeIcon(boolean show){
		showVolumeIcon = show;
	}
	
	/**
	 * Reverts everything setProgressTotals turned on, including showSize even if enableSizes had
	 * set it.
	 */
	public void resetProgress() {
		showProgress = false;
		showSize = false;
		maxSize = 0;
		totalSize = 0;
		
	}


	@Override
	public void addAll(Collection<? extends FileItem> collection) {
		synchronized(lock){
			super.addAll(collection);
		}
	}

	@Override
	public void clear() {
		synchronized(lock){
			super.clear();
		}
	}

	/**
	 * Network-backed locations compare names case-insensitively, others exactly; "A.txt" matches
	 * "a.txt" only on a network-backed location.
	 */
	public boolean containsName(String name){
		synchronized (lock) {
			for (int i=0;i<getCount();++i){
				String itemName = getItem(i).getName();
		   		if(getItem(i).getLocation().isNetworkBacked()) {
					if (itemName.equalsIgnoreCase(name)){
						return true;
					}
				} else if (itemName.equals(name)){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns every image-type item in the list, regardless of any check state.
	 */
	public ArrayList<FileItem> getCheckedItems(){
		ArrayList<FileItem> itemList = new ArrayList<FileItem>();
		synchronized(lock){
			for (int i=0;i<getCount();++i){
				FileItem item = getItem(i);
				if (FileTypes.isImageFile(item)){
					itemList.add(item);
				}
			}
			return itemList;
		}
	}
	
	public ArrayList<String> getItemNames(){
		synchronized(lock){
			ArrayList<String> list = new ArrayList<String>();
			for (int i=0;i<getCount();++i){
				list.add(getItem(i).getName());
			}
			return list;
		}
	}

	/**
	 * Per-row view cache and binding state; position and currentPath are updated on each bind so
	 * click listeners and background tasks act on the row's current item.
	 */
	public class FileViewHolder {
        private View dateLabelLayout;
        private TextView dateLabel;
		private ImageView iconView;
		private TextView dateView;
		private TextView detailsView;
		private TextView sizeView;
		private TextView nameView;
		private TextView pathView;
		private ImageView shortcutView;
		private ImageView sdIconView;
		private ImageView maskView;
		private View backgroundLayer;
		/**
		 * -1 means not yet counted; set from countChildren for directories and used in icons,
		 * names and the "(n)" text.
		 */
		private int itemCount;
		private MetadataLoadTask loadTask;
		/**
		 * Size used for size text and progress; reset to 0 when a new item is bound and recomputed
		 * only while showSize is on.
		 */
		private long sizeBytes;
		/**
		 * Holds whether the item is audio; it gates the playback badge lookup.
		 */
		private boolean sizeKnown;
		/**
		 * Unique key of the item whose thumbnail is bound; null before the first bind or after
		 * clearPath.
		 */
		private String currentPath;
		private int position;

		public FileViewHolder(View itemView) {
			bindViews(itemView);
		}

		/**
		 * Appends a slash to the parent path unless it is the root: "/sdcard" becomes "/sdcard/",
		 * "/" stays "/".
		 */
		String getDirLabel(FileItem item) {
			String dirLabel = PathUtils.getPathForFile(item);
			if ("/".equals(dirLabel)) {
				return "/";
			}
			return dirLabel + "/";
		}

		/**
		 * Runs once per inflated view and reads viewMode, showPath and showCheckbox as they are at
		 * that moment; path visibility is not set again later.
		 */
		private void bindViews(View convertView) {
            if (showSections) {
                this.dateLabelLayout = convertView.findViewById(R.id.date_label_layout);
                this.dateLabel = ((TextView)convertView.findViewById(R.id.date_label));
            }
			this.nameView = (TextView) convertView.findViewById(R.id.filename);
			this.iconView = (ImageView) convertView.findViewById(R.id.icon);
			this.maskView =(ImageView) convertView.findViewById((R.id.mask));
			this.shortcutView = (ImageView) convertView.findViewById(R.id.shortcut);
			this.sdIconView = (ImageView) convertView.findViewById(R.id.subicon);
			// Both click listeners read the holder's position field, which bind updates, so a
			// recycled view reports the row it currently shows.
			if (checkListener != null){
						boolean stateOfCheckbox = showCheckbox &&
							(viewMode == 0 || viewMode == 20);
				if (stateOfCheckbox) {
					// The stub is inflated once per view; a layout without it gets no checkbox.
					ViewStub stub = (ViewStub) convertView.findViewById(R.id.stub_checkbox);
					if (stub != null) {
						View mCheckBox = stub.inflate();
                        mCheckBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								checkListener.onItemChecked(position);
							}
						});
					}

					View endPadding = convertView.findViewById(R.id.end_padding);
					if (endPadding != null) {
						endPadding.setVisibility(View.GONE);
					}
				}
				if (UserSettings.isLaunchAllowed()){
					if (viewMode != 10){
						iconView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								checkListener.onItemChecked(position);						
							}
						});
					}
				}
			}
			
			switch(viewMode) {
			case 0:
            case 1:
			case 20:
				this.backgroundLayer = convertView.findViewById(R.id.background_layer);
				this.dateView = (TextView) convertView.findViewById(R.id.file_date);
				this.detailsView = (TextView) convertView.findViewById(R.id.file_details);
				this.sizeView = (TextView) convertView.findViewById(R.id.file_size);
				this.pathView = (TextView) convertView.findViewById(R.id.file_path);
				break;
			case 3:
				this.backgroundLayer = convertView.findViewById(R.id.background_layer);
				this.pathView = (TextView) convertView.findViewById(R.id.file_path);
				break;
			case 10:
				this.backgroundLayer = convertView.findViewById(R.id.background_layer);
				this.sizeView = (TextView) convertView.findViewById(R.id.file_size);
				break;
			case 12:
				// Mode 12 fixes the name to one line, mode 16 to two.
				this.nameView.setMinLines(1);
				this.nameView.setMaxLines(1);
				break;
            case 16:
				this.nameView.setMinLines(2);
				this.nameView.setMaxLines(2);
				break;
			default:
				break;
			}
			
			if (pathView != null){
				if (showPath){
					pathView.setVisibility(View.VISIBLE);
				} else {
					pathView.setVisibility(View.GONE);
				}
			}
			
			// Details lines exist only in some layouts and are shown only in mode 1.
			if (detailsView != null){
				if (viewMode == 1){
					detailsView.setVisibility(View.VISIBLE);
				} else {
					detailsView.setVisibility(View.GONE);
				}
			}
		}


		/**
		 * Skips the thumbnail step when the same item, by unique key, is rebound, so an already
		 * loaded image is not reset; details are always rebound. A null item leaves the view
		 * unchanged.
		 */
		public void bind(FileItem item, int position){
			this.position = position;
			if (item != null){
				boolean isDirectory = item.isDirectory();
				if (this.currentPath == null || !this.currentPath.equals(item.getUniqueKey())){
					bindThumbnail(item, isDirectory);
				}
				bindDetails(item, position, isDirectory);
			}
		}

		/**
		 * Cancels the view's pending thumbnail display and metadata task before binding a new
		 * item, so stale results for the previous item cannot land here. Clearing the icon tag
		 * marks the icon as not yet loaded for bindDetails. Files, media categories and cached
		 * app-cache entries first try the in-memory thumbnail; otherwise, or on a miss, a static
		 * icon is drawn with itemCount -1.
		 */
		private void bindThumbnail(FileItem item, boolean isDirectory) {
			currentPath = item.getUniqueKey();
			sizeKnown = FileTypes.isAudio(item);
			maskView.setVisibility(View.GONE);
			boolean loaded = false;
			getThumbnailLoader().cancelDisplay(iconView);
			if (loadTask != null) {
				loadTask.cancel();
				loadTask = null;
			}
			iconView.setTag(null);
			sizeBytes = 0;
			if (StorageLocation2.isIndexed(item.getLocation())) {
				getThumbnailLoader().refreshItem(item);
			}
			if (!isDirectory || 
					StorageLocation2.isMediaType(category)) {
				loaded = getThumbnailLoader().fillFromMemory(item, iconView, maskView);
			} else {
				if (category == StorageLocation2.APP_CACHES && DriveCacheProvider.isCachedFile(item)) {
					loaded = getThumbnailLoader().fillFromMemory(item, iconView, maskView);
				}
			}
			itemCount = -1;
			if (!loaded) {
				iconView.setImageDrawable(getThumbnail(item, isDirectory, itemCount));
			}	
			if (item.isSymlink()){
				shortcutView.setVisibility(View.VISIBLE);
			} else {
				shortcutView.setVisibility(View.INVISIBLE);
			} 
			// Hidden items get a half-transparent icon.
			setDimmed(iconView, item.isHidden());
		}

		/**
		 * Updates the badge icon: SD card, newer local copy, or status of the music being played in background <br>
		 *
		 * @param item file info object
		 * @param isDirectory <code>true</code> if <code>item</code> is a directory <code>false</code> otherwise
		 */
		private void bindSdBadge(FileItem item, boolean isDirectory){
			boolean useIcon = false;
			if (showVolumeIcon) {
				// Requires items to be LocalFileInfo whenever showVolumeIcon is on; the cast
				// throws otherwise.
				if (((LocalFileInfo)item).isOnSdCard()){
					sdIconView.setImageResource(R.drawable.ic_sd_card);
					sdIconView.setVisibility(View.VISIBLE);
					useIcon = true;
				} else {
					sdIconView.setVisibility(View.GONE);
				}
			} else {
				sdIconView.setVisibility(View.GONE);
			}
			if (!isDirectory){
				// Inside an archive, a working copy on disk newer than its entry gets the save
				// badge; this step overrides the SD badge and hides the view if the copy is not
				// newer.
				if (isArchiveFile && !FileUtils.isLocalFile(item)){
					File file = item.getFile();
					if (file.exists() && file.lastModified() > item.getLastModified()){
						sdIconView.setImageResource(R.drawable.ic_save_black);
						sdIconView.setVisibility(View.VISIBLE);
						useIcon = true;
					} else {
						sdIconView.setVisibility(View.GONE);
					}

				}
			}

			//icon that toggles whenever the file is being played by music service
			if (FileUtils.isLocalFile(item) &&
					sizeKnown){
				// NONE keeps a badge set by the steps above; PLAYING starts the animated equalizer
				// tinted with playingColor, PAUSED shows a static frame tinted with idleColor.
				PlaybackStatus.State status = PlaybackStatus.of(getContext(), item.getName());
				switch(status) {
					case NONE:
						if (!useIcon) {
							sdIconView.setVisibility(View.GONE);
						}
						break;
						case PLAYING:
							AnimationDrawable status_animation = (AnimationDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_equalizer_white_36dp);
							Drawable drawable = DrawableCompat.wrap(status_animation);
							DrawableCompat.setTintList(drawable, playingColor);
							status_animation.start();
							sdIconView.setVisibility(View.VISIBLE);
							sdIconView.setImageDrawable(drawable);
							break;
						case PAUSED:
							Drawable current_state = ContextCompat.getDrawable(getContext(), R.drawable.ic_equalizer1_white_36dp);
							Drawable current_state_tinted = DrawableCompat.wrap(current_state);
							DrawableCompat.setTintList(current_state_tinted, idleColor);
							sdIconView.setVisibility(View.VISIBLE);
							sdIconView.setImageDrawable(current_state_tinted);
							break;

				}
			}
		}

		/**
		 * Method sets appropriate data across all visible fields of the current holder<br>
		 *
		 */
		private void bindDetails(FileItem item, int position, boolean isDirectory){
			boolean needsUpdate = false;
			boolean needsText = false;

			// Setting size
			if (showSize){
				// Recycle-bin folders carry their own size; other folders take a cached value from
				// the storage analysis of their volume.
				if (isDirectory) {
					if (RecycleBin.isRecycleBinEntry(item)) {
						sizeBytes = item.getSize();
					} else {
						StorageAnalysis storageAnalysis = StorageAnalysis.getInstanceForFile(item);
						sizeBytes = storageAnalysis.cachedSizeOf(item);
					}
				} else {
					sizeBytes = item.getSize();
				}
			}
			
			updateProgressBar(sizeBytes);

			if (this.sdIconView != null) {
				bindSdBadge(item, isDirectory);
			}

			// A local item whose size or count is not loaded defers both to the background task;
			// otherwise folders are counted now.
			if (FileUtils.isLocalFile(item) && !((LocalFileInfo)item).isSizeOrCountLoaded()) {
				needsUpdate = true;
			} else if(isDirectory) {
				itemCount = item.countChildren(checkable);
			}

			if (sizeView != null) {
				// App-cache and recycle-bin rows show only the formatted byte size and cancel the
				// background update.
				if (showSize && item.getLocation() == StorageLocation2.APP_CACHES) {
					sizeView.setText(FileUtils.formatSize(getContext(), sizeBytes));
					needsUpdate = false;
				} else if (showSize && RecycleBin.isRecycleBinEntry(item)) {
					sizeView.setText(FileUtils.formatSize(getContext(), sizeBytes));
					needsUpdate = false;
				} else {
					if (!needsUpdate) {
						bindSizeText(item);
					}
				}
			}

			this.nameView.setText(getDisplayName(item));

            if (showSections && dateLabelLayout != null) {
                // A header appears on the first row and wherever the previous row's modification
                // day differs; with files at positions 3 and 4 modified the same day, position 4
                // hides its header.
                if (position != 0 && isSameDay(new Date(item.getLastModified()), new Date(getItem(position - 1).getLastModified()))) {
                    this.dateLabelLayout.setVisibility(View.GONE);
                } else {
                    this.dateLabelLayout.setVisibility(View.VISIBLE);
                    this.dateLabel.setText(item.formatDate(FileListAdapter.this.dateFormat));
                }
            }

			if (showPath){
				setPathText(getDirLabel(item));
			}
			
			// Show Date 
			switch(viewMode) {
			case 0:
				if (showProgress){
					// Percentage of maxSize: 250 bytes with maxSize 1000 prints "25.00%".
					double normalDate = sizeBytes * 100.0 / maxSize;
					dateView.setText(String.format("%.2f%%", normalDate));
				} else {
					dateView.setText(item.formatDate(dateFormat));
				}
				break;
            case 1:
				// Media locations show the date only, others date and time.
				if (StorageLocation2.isMediaType(listing.getLocation()))
					dateView.setText(item.formatDate(dateFormat));
				else
					dateView.setText(item.formatDateTime(dateFormat, timeFormat));
				if (FileUtils.isLocalFile(item)) {
					// While a metadata task for this holder exists, the details text is left as
					// is; an unloaded local item gets empty text and requests a task.
					if (loadTask == null) {
						if (!((LocalFileInfo)item).isMetadataLoaded()) {
							detailsView.setText("");
							needsText = true;
						} else {
							detailsView.setText(((LocalFileInfo) item).getDetailText());
						}
					}
				} else {
					detailsView.setText(item.getDetailText());
                }
				break;
			case 3:
				setPathText(getDirLabel(item));
				break;
			case 2:
			case 12:
				break;
			case 10:
				if (isDirectory){
					sizeView.setVisibility(View.VISIBLE);
				} else {
					sizeView.setVisibility(View.INVISIBLE);
				}
				break;
			case 20:
				dateView.setVisibility(View.GONE);
				break;
			}
			
			// In selection mode no thumbnail loading starts. Outside it, a load is skipped when
			// the icon tag already equals the item's key, and remote items off Wi-Fi only show
			// cached thumbnails.
			if (!getSelectionMode()){
			    if (iconView.getTag() == null || !iconView.getTag().equals(item.getUniqueKey())) {
					if (!isDirectory || StorageLocation2.isMediaType(listing.getLocation())) {
						if (isItemSelectable(item)) {
							getThumbnailLoader().loadWithBadge(item, iconView, maskView);
						} else {
							getThumbnailLoader().displayIfCached(item, iconView, maskView);
						}
					} else if (listing.getLocation() == StorageLocation2.APP_CACHES && DriveCacheProvider.isCachedFile(item)) {
						getThumbnailLoader().loadWithBadge(item, iconView, maskView);
					}
				}
				// Non-local folders with no loaded thumbnail get a static icon reflecting the
				// child count.
				if (iconView.getTag() == null && isDirectory && !FileUtils.isLocalFile(item)){
					iconView.setImageDrawable(getThumbnail(item, true, itemCount));
				}
			}
			// The task is stored so the next bindThumbnail can cancel it and mode 1 can tell a
			// request is in flight.
			if (needsUpdate || needsText) {
				StorageLocation2 category = listing.getLocation();
				loadTask = new MetadataLoadTask(this, category, (LocalFileInfo) item,
						checkable, needsText, needsUpdate);
				loadTask.executeParallel();			
			}
		}

		/**
		 * Refreshes the folder icon from the child count when no thumbnail is loaded, then writes
		 * count or size text; MetadataLoadTask also calls it after a background update.
		 */
		private void bindSizeText(FileItem item) {
			if (item.isDirectory()){
				itemCount = item.countChildren(checkable);
				if (iconView.getTag() == null) {
					if (itemCount == 0 && FileUtils.isLocalFile(item)) {
						// An empty local folder with hidden children is drawn with count 1, so its
						// icon shows it as non-empty.
						if (((LocalFileInfo)item).hasHiddenChildren()) {
							iconView.setImageDrawable(getThumbnail(item, true, 1));
						} else {
							iconView.setImageDrawable(getThumbnail(item, true, itemCount));
						}
					} else {
						iconView.setImageDrawable(getThumbnail(item, true, itemCount));
                    }
				}
			}

			if (viewMode == 12) {
				if (item.isDirectory()) {
					nameView.setText(getDisplayName(item));
				}
			} else if (sizeView != null) {
				if(item.isDirectory()) {
					if (viewMode == 10){
						// Mode 10 shows "(n)", e.g. "(5)" for five children, or nothing while the
						// count is still -1.
						if (itemCount >= 0){
							SpannableString simple = new SpannableString("("+itemCount+")");
		                	sizeView.setText(simple);
		                } else {
		                	sizeView.setText("");        	
		                }
					} else if (showSize){
						// With sizes enabled, folders append the formatted byte size in
						// parentheses to their own size text.
						sizeView.setText(item.getSizeText(checkable) + String.format(" (%s)", FileUtils.formatSize(getContext(), sizeBytes)));
					} else {
						sizeView.setText(item.getSizeText(checkable));
					}
				} else {
					sizeView.setText(item.getSizeText(checkable));
				}
			}
		}


		private void setPathText(String text) {
			if (pathView != null) {
				pathView.setText(text);
			}
		}

		/**
		 * Scales sizeBytes to drawable levels, whose range is 0 to 10000: layer 0 against
		 * totalSize, layer 1 against maxSize, so 250 of 1000 gives level 2500. Zero totals or
		 * disabled progress set level 0, so the divisions run only with positive divisors; mutate
		 * keeps the level change from reaching other rows sharing the drawable state.
		 */
		private void updateProgressBar(long sizeBytes) {
			if (backgroundLayer != null) {
				LayerDrawable ld = (LayerDrawable) backgroundLayer.getBackground().mutate();;
				if (showProgress){
					if(totalSize > 0) {
						ld.getDrawable(0).mutate().setLevel((int) (10000 * sizeBytes / totalSize));
					} else {
						ld.getDrawable(0).setLevel(0);
					}
					if (maxSize > 0){
						ld.getDrawable(1).setLevel((int)(10000*sizeBytes/maxSize));
					} else {
						ld.getDrawable(1).setLevel(0);
					}
				} else {
					ld.getDrawable(0).setLevel(0);
					ld.getDrawable(1).setLevel(0);
				}
			}
		}


		public String getPath() {
			return currentPath;
		}

		/**
		 * Forces the next bind to redo the thumbnail and makes a running metadata task drop its
		 * result.
		 */
		public void clearPath(){
			this.currentPath = null;
		}
		
		private void setDimmed(ImageView view, boolean dimmed){
			view.setAlpha(dimmed ? 0.5f : 1f);
		}

		/**
		 * In mode 20, folders whose volume-relative path is an app cache directory are named by
		 * the app label, or by the package name when no app info exists. In mode 12, folders with
		 * a known count use the media_thumbnail_name format with name and count.
		 */
		private String getDisplayName(FileItem item) {
			String displayName;
			if (viewMode == 20
					&& item.isDirectory()) {
				String path = PathUtils.toRelativePath(StorageAnalysis.getInstance(item.getStoragePath()).getLocation(), item.getDisplayPath(), true);
				if (AppInfoRegistry.isCacheDirectory(path)) {
					String pname = AppInfoRegistry.toPackageName(path);
					AppInfo info = AppInfoRegistry.getInstance(getContext()).getAppInfo(pname);
					if (info != null) {
						displayName = info.getLabel();
					} else {
						displayName = pname;
					}
				} else {
					displayName = item.getDisplayName();
				}
			} else if (viewMode == 12
					&& item.isDirectory()) {
				if (itemCount >= 0) {
					displayName = getContext().getString(R.string.media_thumbnail_name, item.getDisplayName(), itemCount);
				} else {
					displayName = item.getDisplayName();
				}
			} else {
				displayName = item.getDisplayName();
			}
			return displayName;
		}
	}
	
	/**
	 * Computes detail text and/or loads the size or child listing of one local item off the main
	 * thread at high priority, then updates the holder only if it still shows that item.
	 */
	static class MetadataLoadTask extends PriorityAsyncTask<Void, Void, Void> {

		FileViewHolder holder;
		StorageLocation2 category;
		LocalFileInfo item;
		boolean needsText;
		boolean needsUpdate;
		String displayText;
		boolean keepFlag;

		MetadataLoadTask(FileViewHolder holder, StorageLocation2 category,
				LocalFileInfo item, boolean keepFlag,
				boolean needsText, boolean needsUpdate) {
			super(PriorityAsyncTask.Priority.HIGH);
			this.holder = holder;
			this.category = category;
			this.item = item;
			this.keepFlag = keepFlag;
			this.needsText = needsText;
			this.needsUpdate = needsUpdate;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (needsText) {
				displayText = item.getDetailText();
			}
			if (needsUpdate) {
				if (item.isDirectory()) {
					// Return values are discarded; onPostExecute has bindSizeText read the item
					// again.
					item.listChildren(keepFlag);
				} else {
					item.getSize();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Holders are recycled, so a key mismatch means the row now shows another item and the
			// result is dropped.
			if (item.getUniqueKey().equals(holder.getPath())) {
				if (needsText) {
					holder.detailsView.setText(displayText);
				}
				if (needsUpdate) {
					holder.bindSizeText(item);
				}
			}
		}

	}
}
