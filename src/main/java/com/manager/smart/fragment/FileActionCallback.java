package com.manager.smart.fragment;

import android.content.Context;

import com.manager.smart.task.Command;

/**
 * Common interface of callbacks need to done actions.
 */
public interface FileActionCallback {

    /**
     * Returns whether the selection was handled; addToBackStack controls whether the change can be
     * undone with back.
     */
    boolean onPathSelected(android.support.v4.app.DialogFragment fm, String path, boolean addToBackStack);

    void onActionDone(Command command, boolean success);
    
    Context getContext();
}
