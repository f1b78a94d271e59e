/*
 * Builds the storage analysis screen for one location as a stack of cards: a usage summary, an
 * optional ad card, large files, large folders, recycle bin and app caches. Every card reads the
 * StorageAnalysis for the path resolved from getSelectionKey(). AnalysisLoader runs that analysis
 * on a background thread when it is not yet ready, and reloadData() rebuilds every card from the
 * controller's results. Tapping a card or its more link opens the matching detailed location
 * through MainActivity.openBookmark. The recycle bin and cache cards also carry buttons that
 * delete content through DeleteCommand. The ad card is created once per view and re-added on each
 * reload.
 */
package com.manager.smart.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.manager.smart.AppLogger;
import com.manager.smart.Analytics;
import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.a.AdLoader;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.appinfo.AppInfo;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.bookmark.Bookmark;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.smb.FileCategory2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.Span;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.task.Command;
import com.manager.smart.task.DeleteCommand;
import com.manager.smart.user.AdGate;
import com.manager.smart.user.FreeTrial;
import com.manager.smart.util.AppUtils;
import com.manager.smart.receiver.StorageCheckReceiver;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class StorageAnalysisFragment extends CardFragment {

    private static final Logger LOG = AppLogger.getLogger(StorageAnalysisFragment.class);

    //ads
    CardView cardView;
    /**
     * The controller, the loader, the storage check in onResume and both delete actions all read
     * this through getAnalysisPath(), so they work on the same location.
     */
    StoragePath storageInfo;

    @Override
    protected StorageAnalysis createController() {
        // Uses the cached key from getAnalysisPath() rather than a fresh toKey() call, so the
        // controller is looked up with the same key the loader analyses.
        return StorageAnalysis.getInstance(getAnalysisPath());
    }

    /**
     * The StoragePath is resolved once and cached; later calls reuse it even if getSelectionKey()
     * would now resolve differently.
     */
    private StoragePath getAnalysisPath() {
        if (storageInfo == null) {
            storageInfo = StorageAnalysis.toKey(getSelectionKey());
        }
        return storageInfo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Inflates the ad card here, once per view, so later reloadData() calls only re-add the
        // existing cardView instead of building a new one.
        updateAdVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume with the same cached path, so the storage check repeats each time
        // the screen comes back to the foreground.
        StorageCheckReceiver.checkStorage(getContext(), getAnalysisPath());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.analysis, menu);
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.STORAGE_ANALYSIS;
    }

    @Override
    protected android.support.v4.content.AsyncTaskLoader<Boolean> createLoader() {
        // The loader gets the same cached path; its result is true when the analysis is available,
        // false when it failed, and null when there is no context.
        return new AnalysisLoader(getActivity(), getAnalysisPath());
    }

    @Override
    protected boolean isLicensed() {
        return false;
    }

    @Override
    protected void reloadData() {
        // Cleared first because every reload inflates fresh cards; without this each reload would
        // append a second full set below the old one.
        cardContainer.removeAllViews();
        StorageAnalysis controller = getController();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        //summary
        addSwipeBehavior(buildSummaryCard(inflater, cardContainer, controller));
        // The ad card sits second, right after the summary, and exists only if
        // updateAdVisibility() created it. The license is checked again here, so a license gained
        // since then drops the ad on the next reload.
        if (cardView != null) {
            if (!FreeTrial.isLicensed()) {
                addSwipeBehavior(cardView);

            }
        }
        //large files
        addSwipeBehavior(buildLargeFilesCard(inflater, cardContainer, controller));
        //large folders
        addSwipeBehavior(buildLargeFoldersCard(inflater, cardContainer, controller));

        //recycle
        addSwipeBehavior(buildRecycleBinCard(inflater, cardContainer, controller));
        //app cache
        addSwipeBehavior(buildAppCachesCard(inflater, cardContainer, controller));
        //last padding
        addSwipeBehavior(inflater.inflate(R.layout.card_last_padding, cardContainer, false));
    }

    View buildSummaryCard(LayoutInflater inflater, ViewGroup cardContainer, final StorageAnalysis controller) {
        final StoragePath storage = controller.getLocation();
        View summaryView = inflater.inflate(R.layout.card_storage_summary, cardContainer, false);
        ((TextView) summaryView.findViewById(R.id.title)).setText(storage.getType().getTitleResId());

        // The Span is used as a pair of totals: start holds the volume's total bytes and end the
        // used bytes. A null span gives zero for both, so available is also zero.
        Span span = controller.getVolume();
        long total;
        long used;
        long available;
        if (span == null) {
            used = total = 0L;
        } else {
            total = span.start;
            used = span.end;
        }
        available = total - used;
        int usedPermil;
        if (total != 0) {
            // Computes the used share in tenths of a percent, matching the progress bar max of
            // 1000. Multiplying as long before dividing keeps the fraction: total 64,000 and used
            // 48,000 give 48,000,000 / 64,000 = 750. The total != 0 check avoids dividing by zero
            // when the volume is unknown.
            usedPermil = (int) (used * 1000L / total);
        } else {
            usedPermil = 0;
        }
        // Integer division truncates to whole percents, so both 750 and 759 become 75.
        String percentStr = AppUtils.formatPercent(usedPermil / 10);
        String availableStr = FileUtils.formatFreeSize(getAppContext(), available, false);

        ((TextView) summaryView.findViewById(R.id.size_info)).setText(availableStr);
        ((ProgressBar) summaryView.findViewById(R.id.used_progress)).setMax(1000);
        ((ProgressBar) summaryView.findViewById(R.id.used_progress)).setProgress(usedPermil);
        ((TextView) summaryView.findViewById(R.id.used_percent)).setText(percentStr);

        //categories
        ((TextView) summaryView.findViewById(R.id.size_image))
                .setText(formatSize(controller.sizeOfCategory(FileCategory2.IMAGE)));
        ((TextView) summaryView.findViewById(R.id.size_music))
                .setText(formatSize(controller.sizeOfCategory(FileCategory2.AUDIO)));
        ((TextView) summaryView.findViewById(R.id.size_video))
                .setText(formatSize(controller.sizeOfCategory(FileCategory2.VIDEO)));
        ((TextView) summaryView.findViewById(R.id.size_document))
                .setText(formatSize(controller.sizeOfCategory(FileCategory2.GROUP_DOCUMENT)));
        ((TextView) summaryView.findViewById(R.id.size_archive))
                .setText(formatSize(controller.sizeOfCategory(FileCategory2.ARCHIVE)));
        ((TextView) summaryView.findViewById(R.id.size_others))
                .setText(formatSize(controller.sizeOfCategory(FileCategory2.OTHERS)));
        //more
        DebouncedClickListener moreClickListener = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v2) {
                // Opens the full browser for this storage's type and index, tagging the open with
                // the "analysis" source like the other cards.
                Bookmark bookmark = Bookmark.create(getActivity(), storage.getType(), storage.getIndex());
                ((MainActivity) getActivity()).openBookmark(getViewerType(), getSelectionKey(), bookmark, "analysis");
            }
        };
        // The same listener goes on the more link and on the whole card, so either tap opens the
        // storage.
        summaryView.findViewById(R.id.more).setOnClickListener(moreClickListener);
        summaryView.setOnClickListener(moreClickListener);
        return summaryView;
    }

    View buildCategoryRow(LayoutInflater inflater, ViewGroup parent, final StorageAnalysis controller, String category, long size) {
        // Turns the cache entry's path into a package name and looks up its installed app. When
        // the registry has no entry, the row falls back to a generic folder icon and uses the bare
        // package name as its label.
        String packageName = AppInfoRegistry.toPackageName(category);
        View row = inflater.inflate(R.layout.card_component_app_item, parent, false);
        AppInfo appInfo = AppInfoRegistry.getInstance(getContext()).getAppInfo(packageName);
        if (appInfo != null) {
            ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(appInfo.getIcon());
            ((TextView) row.findViewById(R.id.name)).setText(appInfo.getLabel());
        } else {
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.icon_folder_full_s);
            ((TextView) row.findViewById(R.id.name)).setText(packageName);
        }
        String sizeTxt = formatSize(size);
        ((TextView) row.findViewById(R.id.size)).setText(sizeTxt);
        return row;
    }

    View buildLargeFilesCard(LayoutInflater inflater, ViewGroup cardContainer, final StorageAnalysis controller) {
        // 10485760 bytes (10 MiB) is formatted and inserted into the large_files_desc text. The
        // card's total comes from getTotal() and its rows from getLargeFiles().
        View filesCard = inflateFilesCard(inflater, cardContainer, controller, R.string.large_files,
                getString(R.string.large_files_desc, formatSize(10485760L)),
                controller.getTotal(), controller.getLargeFiles(), 2, false);
        // inflateFilesCard can return null; then no listeners are attached and null goes back to
        // reloadData().
        if (filesCard != null) {
            DebouncedClickListener moreClickListener = new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v2) {
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation2.LARGE_FILES,
                            getSelectionKey());
                    ((MainActivity) getActivity()).openBookmark(getViewerType(), getSelectionKey(), bookmark, "analysis");
                }
            };
            filesCard.findViewById(R.id.more).setOnClickListener(moreClickListener);
            filesCard.setOnClickListener(moreClickListener);
        }
        return filesCard;
    }

    View buildLargeFoldersCard(LayoutInflater inflater, ViewGroup cardContainer, final StorageAnalysis controller) {
        // Same shape as the large files card, but with no description and with the large-folder
        // total and list; its more link opens LARGE_FOLDERS.
        View foldersCard = inflateFilesCard(inflater, cardContainer, controller, R.string.large_folders, null,
                controller.getLargeDirsTotal(), controller.getLargeDirs(), 2, false);
        if (foldersCard != null) {
            DebouncedClickListener moreClickListener = new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v2) {
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation2.LARGE_FOLDERS,
                            getSelectionKey());
                    ((MainActivity) getActivity()).openBookmark(getViewerType(), getSelectionKey(), bookmark, "analysis");
                }
            };
            foldersCard.findViewById(R.id.more).setOnClickListener(moreClickListener);
            foldersCard.setOnClickListener(moreClickListener);
        }
        return foldersCard;
    }

    View buildAppCachesCard(LayoutInflater inflater, ViewGroup cardContainer, final StorageAnalysis controller) {


        // The size shown on the card comes from getUsed(), while the rows come from
        // getCacheDirs(). When getUsed() is zero, the whole card is skipped by returning null.
        long total = controller.getUsed();
        List<StorageAnalysis.SizeEntry> caches = controller.getCacheDirs();

        if (total == 0) {
            return null;
        }

        View cacheCard = inflater.inflate(R.layout.card_files, cardContainer, false);
        ((TextView) cacheCard.findViewById(R.id.title)).setText(R.string.app_caches);

        String sizeStr = formatTotalSize(total);
        ((TextView) cacheCard.findViewById(R.id.size_info)).setText(sizeStr);
        ((TextView) cacheCard.findViewById(R.id.card_description)).setText(R.string.app_caches_desc);

        LinearLayout filesContainer = (LinearLayout) cacheCard.findViewById(R.id.files_container);
        // Shows at most two app rows: the first entry whenever the list is not empty, and the
        // second only if its size is above zero. For example, sizes of 30 MB and 0 give one row,
        // while 30 MB and 5 MB give two.
        if (caches.size() > 0) {
            StorageAnalysis.SizeEntry entry = caches.get(0);
            filesContainer.addView(buildCategoryRow(inflater, filesContainer, controller, entry.getPath(), entry.getSize()));
        }
        if (caches.size() > 1) {
            StorageAnalysis.SizeEntry entry = caches.get(1);
            if (entry.getSize() > 0) {
                filesContainer.addView(buildCategoryRow(inflater, filesContainer, controller, entry.getPath(), entry.getSize()));
            }
        }

        // The clear button of the shared card_files layout is made visible and relabelled here;
        // the recycle bin card does the same with its own label.
        Button cleanUp = (Button) cacheCard.findViewById(R.id.clear);
        cleanUp.setVisibility(View.VISIBLE);
        cleanUp.setText(R.string.menu_clear);
        cleanUp.setOnClickListener(new DebouncedClickListener(350) {
            @Override
            public void onDebouncedClick(View v) {
                // The cache delete runs only when openLocation() returns false for the analysed
                // path; when it returns true, the tap does nothing more here.
                if (!openLocation(getAnalysisPath())) {
                    deleteAllCache(controller);
                }
            }
        });


        if (cacheCard != null) {
            DebouncedClickListener moreClickListener = new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v2) {
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation2.APP_CACHES,
                            getSelectionKey());
                    ((MainActivity) getActivity()).openBookmark(getViewerType(), getSelectionKey(), bookmark, "analysis");
                }
            };
            cacheCard.findViewById(R.id.more).setOnClickListener(moreClickListener);
            cacheCard.setOnClickListener(moreClickListener);
        }
        return cacheCard;
    }

    View buildRecycleBinCard(LayoutInflater inflater, ViewGroup cardContainer, final StorageAnalysis controller) {
        // recycle bin
        View binView = inflateFilesCard(inflater, cardContainer, controller, R.string.recycle_bin, null,
                controller.getSummaryTotal(), controller.getSummaryFiles(), 2, false);
        // Follows the same null rule as the other file cards; a present bin card gets an empty
        // button and a more link to RECYCLE_BIN.
        if (binView != null) {
            Button emptyTrash = (Button) binView.findViewById(R.id.clear);
            emptyTrash.setVisibility(View.VISIBLE);
            emptyTrash.setText(R.string.menu_empty);
            emptyTrash.setOnClickListener(new DebouncedClickListener(350) {
                @Override
                public void onDebouncedClick(View v) {
                    // Uses the same gate as the cache button: emptyRecycleBin() runs only when
                    // openLocation() returns false.
                    if (!openLocation(getAnalysisPath())) {
                        emptyRecycleBin();
                    }
                }
            });
            DebouncedClickListener moreClickListener = new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v2) {
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation2.RECYCLE_BIN,
                            getSelectionKey());
                    ((MainActivity) getActivity()).openBookmark(getViewerType(), getSelectionKey(), bookmark, "analysis");
                }
            };
            binView.findViewById(R.id.more).setOnClickListener(moreClickListener);
            binView.setOnClickListener(moreClickListener);
        }
        return binView;
    }

    /**
     * Logs an event and empties the recycle bin, then reloads the cards.
     */
    private void emptyRecycleBin() {
        Analytics.getInstance().event("menu_etc", "empty_recycle_bin")
                .param("loc", getViewerType().getLabel())
                .send();

        // The bin to empty is chosen by the cached analysis path, and the fragment itself is
        // passed to the command as its host.
        DeleteCommand.emptyRecycleBin(this, getAnalysisPath(), new Command.CommandListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFinished(Command.CommandResult result, String title, String message, ArrayList<String> destDirs) {
                // Clears the busy state whatever the outcome; the result, title, message and
                // destination list are not read here.
                setBusy(false);
            }
        });
    }

    /**
     * Sends an analytics event, gathers the cache folders that can be resolved into FileItems, and
     * hands them to DeleteCommand with the clear-cache title and message.
     */
    private void deleteAllCache(final StorageAnalysis controller) {
        Analytics.getInstance().event("menu_etc", "delete_all_cache")
                .param("loc", getViewerType().getLabel())
                .send();

        List<FileItem> files = new ArrayList<>();
        List<StorageAnalysis.SizeEntry> caches = controller.getCacheDirs();
        FileSystem viewer = ViewerCache.getViewerForLocation(StorageLocation2.APP_CACHES, getSelectionKey());
        // Only entries with a size above zero are resolved. Each path goes through
        // controller.displayPath() and is then looked up in the APP_CACHES viewer. An entry whose
        // lookup throws is skipped, so one bad folder does not stop the others, and an empty list
        // is still passed on.
        for (StorageAnalysis.SizeEntry entry : caches) {
            if (entry.getSize() > 0) {
                try {
                    String path = controller.displayPath(entry.getPath());
                    FileItem item = viewer.getFile(path);
                    files.add(item);
                } catch (Exception e) {
                    // skip entries that cannot be resolved
                }
            }
        }
        // As with the recycle bin, the listener only resets the busy flag when the command
        // finishes.
        DeleteCommand.deleteItems(this, viewer, files, 1, true,
                R.string.clear_cache_title, R.string.clear_cache_message,
                new Command.CommandListener() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onFinished(Command.CommandResult result, String title, String message, ArrayList<String> destDirs) {
                        setBusy(false);
                    }
                });
    }

    private void updateAdVisibility() {
        // The ad card is built only when the app is not licensed and AdGate allows analysis ads;
        // otherwise cardView stays null and reloadData() adds no ad.
        if (!FreeTrial.isLicensed() && AdGate.showAnalysisAds()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            cardView = (CardView) inflater.inflate(R.layout.card_ad, cardContainer, false);
            // Starts hidden, so the card takes no space until an ad view arrives in showAd().
            cardView.setVisibility(View.GONE);
            AdLoader.loadCalendarAd(getActivity(), new AdLoader.AdViewCallback() {
                @Override
                public void onViewReady(View ad) {
                    showAd(ad);
                }
            });

        }
    }

    private void showAd(View ad) {
        // The license is checked again when the ad arrives, since the callback can come later; if
        // the app became licensed in the meantime, the card stays hidden.
        if (!FreeTrial.isLicensed()) {
            cardView.setVisibility(View.VISIBLE);
            cardView.addView(ad);
        }
    }

    /**
     * Background loader for the analysis, keyed by the same StoragePath the fragment uses.
     */
    public static class AnalysisLoader extends android.support.v4.content.AsyncTaskLoader {
        StoragePath storageInfo;

        public AnalysisLoader(Context context, StoragePath storageInfo) {
            super(context);
            this.storageInfo = storageInfo;
        }

        @Override
        public Object loadInBackground() {
            return performLoad();
        }

        /**
         * Returns null without a context and true when the StorageAnalysis for the path is already
         * ready or analyze() completes. Returns false when analyze() throws StorageException.
         * analyze() is called only while isReady() is false, so a finished analysis is reused
         * rather than recomputed.
         */
        public Boolean performLoad() {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            if (!StorageAnalysis.getInstance(storageInfo).isReady()) {
                try {
                    StorageAnalysis.getInstance(storageInfo).analyze();
                    return true;
                } catch (StorageException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onStartLoading() {
            // Forces a load every time loading starts, without first delivering a cached result;
            // performLoad() then skips the work if the analysis is already ready.
            forceLoad();
        }

    }
}
