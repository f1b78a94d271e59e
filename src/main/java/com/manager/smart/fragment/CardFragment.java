/*
 * Shows storage-analysis results as a column of cards in a pull-to-refresh container, leaving the
 * analysis controller and background loader to subclasses. setBusy clears the controller's
 * analyzed data, optionally deletes its cache file, empties the card container and starts or
 * restarts loader 0. When that loader reports true, reloadData lets the subclass rebuild cards
 * with the inflate helpers; any other result shows an error card instead. The controller is
 * acquired on attach and resume and released on pause. A reload asked for while the fragment is
 * not added waits in pendingReload until onResume.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.BaseActivity;
import com.manager.smart.icon.LocationIcons;
import com.manager.smart.smb.FileTypes;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.LocalFileHelper;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.StoragePath;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.List;

public abstract class CardFragment extends BaseFileFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Boolean> {

    /**
     * Holds every card; addSwipeBehavior and clearSelection add to it, while setBusy and
     * clearSelection empty it first.
     */
    LinearLayout cardContainer;
    private SwipeRefreshLayout swipeRefresh;
    private StorageAnalysis controller;
    /**
     * -1 means not read yet; getSelectionKey reads the argument once and caches it here.
     */
    private int locationKey = -1;
    /**
     * Set when setCurrentPath runs before the fragment is added, or when the view is rebuilt from
     * saved state; onResume clears it and reloads.
     */
    boolean pendingReload = false;
    /**
     * Keeps acquire and release paired, so onPause releases only once and onResume re-acquires
     * only after a release.
     */
    private boolean controllerReleased = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The controller is created and acquired on every attach, released in onPause and
        // acquired again in onResume.
        controller = createController();
        controller.acquire();
        controllerReleased = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Redraws from the existing analysis only when the controller is ready; otherwise nothing
        // is started here.
        if (!hidden && controller != null && controller.isReady()) {
            reloadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controllerReleased && controller != null) {
            controller.acquire();
            controllerReleased = false;
        }
        if (pendingReload) {
            pendingReload = false;
            // setCurrentPath ignores its argument, so the empty string only triggers the reload
            // logic.
            setCurrentPath("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (controller != null && !controllerReleased) {
            controller.release();
            controllerReleased = true;
        }
    }

    @Override
    public void setCurrentPath(String path) {
        if (!isAdded()) {
            // Deferred until onResume
            pendingReload = true;
            return;
        }

        // Ready and not dirty means the cached analysis can be drawn directly; otherwise
        // setBusy(false) reruns the loader but keeps the cache file.
        if (controller.isReady() && !controller.isDirty()) {
            reloadData();
        } else {
            setBusy(false);
        }
    }

    @Override
    public String getCurrentPath() {
        return null;
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    protected abstract StorageAnalysis createController();

    protected abstract void reloadData();

    @Override
    public void setBusy(boolean refresh) {
        // No context means the fragment is detached, so the controller cache and views are left
        // untouched.
        if (getContext() == null) {
            return;
        }
        controller.clearAnalyzed();
        if (refresh) {
            controller.deleteCacheFile(getContext());
        }
        cardContainer.removeAllViews();
        initLoader(true);
    }


    private void initLoader(boolean restart) {
        if (!isAdded()) {
            return;
        }

        showLoading(restart);

        // The first load creates loader 0; later calls restart it so a new analysis runs instead
        // of the old result being delivered again.
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardContainer = (LinearLayout) view.findViewById(R.id.card_container);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull gives refresh true, so the cache file is deleted and the analysis starts
                // from scratch.
                setBusy(true);
            }

        });
        setHasOptionsMenu(true);
        // Made again from its saved state (the window was recreated): the cards load on resume.
        if (savedInstanceState != null && !isHidden()) {
            pendingReload = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Never empty, so a card screen made again from it is told so.
        outState.putBoolean("restored", true);
    }

    @Override
    public android.support.v4.content.Loader<Boolean> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    protected abstract android.support.v4.content.AsyncTaskLoader<Boolean> createLoader();

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Boolean> loader) {

    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Boolean> loader, Boolean done) {
        // The spinner is turned off before the isAdded() check so it never stays visible when the
        // fragment can no longer update its views.
        showLoading(false);
        if (!isAdded()) {
            return;
        }

        // Only Boolean.TRUE redraws the cards; false or null replaces them with the error card.
        if (done != null && done) {
            reloadData();
        } else {
            clearSelection();
        }
    }

    StorageAnalysis getController() {
        return controller;
    }

    protected void showLoading(final boolean show) {
        if (isAdded()) {
            // The change is queued on the refresh view and applied only if the spinner state
            // actually differs.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefresh.isRefreshing() != show) {
                        swipeRefresh.setRefreshing(show);
                    }
                }
            });
        }
    }

    /**
     * Short form for the size of each file row; formatTotalSize gives the full form for a card's
     * header.
     */
    String formatSize(long size) {
        return FileUtils.formatShortSize(getAppContext(), size);
    }

    String formatTotalSize(long size) {
        return FileUtils.formatSize(getAppContext(), size);
    }

    /**
     * Directories get the folder icon and files a type icon from their path; the row shows the
     * name, the parent path and the entry's size.
     */
    protected View inflateFileItem(LayoutInflater inflater, ViewGroup root, StorageAnalysis controller, StorageAnalysis.SizeEntry entry) {
        View custom = inflater.inflate(R.layout.card_component_file_item, root, false);
        String path = entry.getPath();
        Drawable icon;
        if (entry.isDirectoryEntry()) {
            icon = LocationIcons.getFileIconDrawable(getContext(), null, true, false);
        } else {
            icon = FileTypes.getIcon(getContext(), path, false);
        }
        ((ImageView) custom.findViewById(R.id.icon)).setImageDrawable(icon);

        // The root path is shown literally as "/" rather than passed to PathUtils.getFileName.
        if ("/".equals(path)) {
            ((TextView) custom.findViewById(R.id.name)).setText("/");
        } else {
            ((TextView) custom.findViewById(R.id.name)).setText(PathUtils.getFileName(path));
        }
        ((TextView) custom.findViewById(R.id.path)).setText(PathUtils.getParentPath(path));

        String size = formatSize(entry.getSize());
        ((TextView) custom.findViewById(R.id.size)).setText(size);

        return custom;
    }

    protected View inflateFilesCard(LayoutInflater inflater, ViewGroup root,
                                    StorageAnalysis controller,
                                    int title,
                                    String description,
                                    long totalSize,
                                    List<StorageAnalysis.SizeEntry> files,
                                    int itemCount,
                                    boolean showIfEmpty) {
        // Returning null lets callers pass the result straight to addSwipeBehavior, which skips
        // null.
        if (totalSize == 0 && !showIfEmpty) {
            return null;
        }
        View custom = inflater.inflate(R.layout.card_files, root, false);
        ((TextView) custom.findViewById(R.id.title)).setText(title);
        String size = formatTotalSize(totalSize);
        ((TextView) custom.findViewById(R.id.size_info)).setText(size);
        if (description != null) {
            ((TextView) custom.findViewById(R.id.card_description)).setText(description);
        } else {
            ((TextView) custom.findViewById(R.id.card_description)).setVisibility(View.GONE);
        }
        LinearLayout container = (LinearLayout) custom.findViewById(R.id.files_container);

        // At most itemCount rows are added and never more than the list holds; for example,
        // itemCount 5 with 3 files gives 3 rows.
        for (int i = 0; i < itemCount; i++) {
            if (files.size() > i) {
                StorageAnalysis.SizeEntry entry = files.get(i);
                if (entry != null) {
                    container.addView(inflateFileItem(inflater, container, controller, entry));
                } else {
                    // A null entry adds no row and is reported with the list size and its index.
                    Reporter.getInstance().newEvent().message("!!!! CARD FRAGMENT LIST ITEM NULL !!!!")
                            .detail((Object) ("files : " + files.size() + ", i : " + i)).send();
                }
            }
        }
        return custom;
    }

    View inflateMessageCard(LayoutInflater inflater, ViewGroup root, int message, int description) {
        View custom = inflater.inflate(R.layout.card_message, root, false);

        // main message text
        ((TextView) custom.findViewById(R.id.main_message)).setText(message);

        // sub message text
        TextView subMessage = ((TextView) custom.findViewById(R.id.sub_message));
        // 0 means no sub message, so that view is hidden.
        if (description != 0) {
            subMessage.setVisibility(View.VISIBLE);
            subMessage.setText(description);
        } else {
            subMessage.setVisibility(View.GONE);

        }

        return custom;
    }

    /**
     * Swaps all cards for a single error card plus bottom padding; onLoadFinished uses it when the
     * load did not succeed.
     */
    protected void clearSelection() {
        cardContainer.removeAllViews();
        // For Error message
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        cardContainer.addView(inflateMessageCard(inflater,
                cardContainer,
                R.string.error_loading,
                0));
        cardContainer.addView(inflater.inflate(R.layout.card_last_padding, cardContainer, false));
    }

    protected void addSwipeBehavior(View customCard) {
        if (customCard != null) {
            cardContainer.addView(customCard);
        }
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
    public int getSelectionKey() {
        if (locationKey < 0) {
            // getInt gives 0 if the "location_key" argument is absent.
            locationKey = getArguments().getInt("location_key");
        }
        return locationKey;
    }

    @Override
    public void refresh() {

    }

    protected boolean openLocation(StoragePath currentPath) {
        // Only SD-card locations are checked; returning true means permission was requested with
        // code 3 and the caller should not open the location yet.
        if (currentPath.getType() == StorageLocation2.SDCARD) {
            if (LocalFileHelper.needsPermission(getContext(), currentPath)) {
                // Request permission
                ((BaseActivity) getActivity()).requestPermission(3, currentPath, false);
                return true;
            }
        }
        return false;
    }
}
