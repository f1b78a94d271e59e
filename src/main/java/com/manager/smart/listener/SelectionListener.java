/*
 * Callbacks through which a selection ActionMode reports its prepared menu, AppInfo items selected
 * or deselected singly or in bulk, and clearing.
 */
package com.manager.smart.listener;

import android.view.ActionMode;
import android.view.Menu;

import com.manager.smart.appinfo.AppInfo;

import java.util.List;

public interface SelectionListener {
    void onPrepareActionMode(ActionMode mode, Menu menu);

    void onItemSelected(AppInfo item);

    void onItemDeselected(AppInfo item);

    void onItemsDeselected(List<AppInfo> items);

    void clearSelection();
}
