package com.manager.smart.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.cache.StorageRegistry;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.util.PermissionUtils;
import com.manager.smart.widget.DesktopAdapter;
import com.smart.file.manager.commander.R;


/**
 * The home screen (StorageLocation2.HOME): a tile per storage and place with its used and total
 * space or its item count, loaded per tile by StorageInfoLoader once the storage permission is
 * held; the nearly-full and recycle-bin snackbars follow the loaded figures.
 */
public class StorageFragment extends DesktopParentFragment implements LoaderManager.LoaderCallbacks<Object> {
    /**
     * The tiles of the full list: storages, USB, libraries, apps, network and cloud.
     */
    private static final int TILE_MODE = 2;

    private GridView tileGrid;
    private View progress;
    private StorageRegistry registry;
    private DesktopAdapter adapter;
    private boolean storageSnackbarShown;
    /**
     * Loads started by loadContent and not finished yet; the progress shows while any is left.
     */
    private int pendingLoads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_storage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        registry = new StorageRegistry(getContext());
        adapter = new DesktopAdapter(getContext(), registry);
        adapter.setMode(TILE_MODE);

        tileGrid = (GridView) view.findViewById(R.id.desktop_grid);
        progress = view.findViewById(R.id.desktop_progress);
        tileGrid.setAdapter(adapter);
        tileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                StoragePath item = adapter.getItemAt(position);
                // A USB device without permission is opened once the permission is granted.
                if (item.getType() == StorageLocation2.USBSTORAGE && connectUsbDevice(item)) {
                    return;
                }
                openItem(item);
            }
        });
        registerForContextMenu(tileGrid);

        super.onViewCreated(view, savedInstanceState);
        // Made again hidden (the window was recreated on another screen), it leaves that title.
        if (!isHidden()) {
            setTitleText(getString(R.string.app_name));
        }

        // Without the permission DesktopParentFragment asks for it and loads once it is granted.
        if (PermissionUtils.hasStoragePermissions(getContext())) {
            loadContent(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again always redoes the loads rather than keeping finished ones.
        if (!hidden) {
            setTitleText(getString(R.string.app_name));
            if (PermissionUtils.hasStoragePermissions(getContext())) {
                loadContent(true);
            }
        }
    }

    /**
     * Rebuilds the tile list and loads each tile's figures; with loadCount the loads are redone,
     * otherwise finished ones are kept.
     */
    @Override
    protected void loadContent(boolean loadCount) {
        // The registry and adapter are only created in onViewCreated, so a call without a view has
        // nothing to fill.
        if (getView() == null) {
            return;
        }
        registry.refreshStatus();
        adapter.setMode(TILE_MODE);
        // Reset on every round, so at most one nearly-full snackbar shows per round.
        storageSnackbarShown = false;
        // One load per tile. Each onLoadFinished counts one down, and the progress hides at zero.
        pendingLoads = adapter.getCount();
        setBusy(true);
        LoaderManager loaders = getLoaderManager();
        // The loader id is the tile's position, and onCreateLoader reads the item at that same
        // position.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (loadCount) {
                // restartLoader drops any finished result and loads again. initLoader hands a
                // finished result for that id back instead.
                loaders.restartLoader(i, null, this);
            } else {
                loaders.initLoader(i, null, this);
            }
        }
    }

    @Override
    public void refresh() {
        loadContent(true);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new StorageInfoLoader(getContext(), registry, adapter.getItemAt(id));
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // A load can finish after the view has been destroyed.
        if (getView() == null) {
            return;
        }
        StorageInfoLoader info = (StorageInfoLoader) loader;
        StoragePath item = info.getStorageItem();
        // The long and short forms of the figures are the tile's text and its fallback.
        registry.updateVolume(item, info.getItemCount(), System.currentTimeMillis(),
                info.getUsagePercent(), info.getPrimarySizeText(), info.getSecondarySizeText());
        adapter.notifyDataSetChanged();
        // The recycle bin tile never raises the nearly-full snackbar.
        if (item.getType() == StorageLocation2.RECYCLE_BIN_CARD) {
            onRecycleBinLoaded(info);
        } else if (info.isNearlyFull() && !storageSnackbarShown) {
            storageSnackbarShown = true;
            showStorageFullSnackbar(item, info.getUsagePercent());
        }
        // The check against zero keeps the count from going negative when a loader reports again
        // after its round has ended.
        if (pendingLoads > 0 && --pendingLoads == 0) {
            setBusy(false);
        }
    }

    /**
     * The recycle bin is full when it holds more than the free space left on main storage; a bin
     * that shrank since the last look shows what was deleted from it.
     */
    private void onRecycleBinLoaded(StorageInfoLoader info) {
        long size = info.getTotalBytes();
        // The delta is negated, so a shrink of 300 bytes (delta -300) gives 300.
        long shrunk = -LocalManager.getInstance().getRecycleBinSizeDelta();
        // An empty bin (size 0) never counts as full, even with no usable space. For example, 2 GB
        // in the bin with 1.5 GB free is full.
        if (size > 0 && size >= info.getUsableSpace2()) {
            showRecycleBinFull(size);
        } else if (shrunk > 0) {
            showRecycleBinDeleted(shrunk);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        StoragePath item = adapter.getItemAt(position);
        // Only USB storages have entries (settings or eject).
        if (StorageLocation2.isUsbVolume(item.getType()) || item.getType() == StorageLocation2.USBSTORAGE) {
            populateContextMenu(menu, item);
        }
    }

    @Override
    public void setBusy(boolean busy) {
        // Null before onViewCreated has run.
        if (progress != null) {
            progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

}
