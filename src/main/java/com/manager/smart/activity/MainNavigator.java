package com.manager.smart.activity;

import android.support.v4.app.Fragment;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.widget.BottomMenu2;

/**
 * What the hosted location fragments ask of the main window: the shared bottom menu, the pick
 * request, the current fragment, the toolbar, and opening and closing locations.
 */
public interface MainNavigator {

    /**
     * The bottom menu shared by every hosted fragment (paste, save, select and cancel).
     */
    BottomMenu2 getBottomMenu();

    /**
     * The content pick request the window was started with; inactive when it was not started to
     * pick content.
     */
    PickRequest getPickRequest();

    /**
     * The location fragment now shown.
     */
    Fragment getCurrentFragment();

    /**
     * The toolbar belongs to the main window, so a hosted fragment sets its color and title
     * through here instead of owning one.
     */
    void setToolbarColor(int color);

    void setToolbarTitle(String title);

    /**
     * Opens the location (a new fragment, or the one already open for it).
     */
    void navigateToLocation(StorageLocation2 location, int index);

    /**
     * Closes the fragment of the location and drops it from the opened list; who names the
     * caller for the report.
     */
    void closeLocation(StorageLocation2 location, int index, String who);

    /**
     * A browser listed another folder of its location: the drawer's opened places show it.
     */
    void onFolderOpened(StoragePath location, String path);

    /**
     * A fragment entered item selection: the drawer is locked while it lasts.
     */
    void enterSelectionMode();

    /**
     * Ends the selection mode begun by enterSelectionMode, so the drawer is no longer locked.
     */
    void exitSelectionMode();
}
