package com.manager.smart.activity;

import com.manager.smart.task.BaseCommand;

/**
 * Receives the progress of the commands running in CommandService while registered with
 * addListener.
 */
public interface ProgressListener {

    /**
     * position is the command's index in CommandService.getCommands(); finished is true on the
     * last call for that command, before it leaves the list.
     */
    void updateProgress(BaseCommand command, int position, boolean finished);

    /**
     * The list of commands changed.
     */
    void refreshList();

    /**
     * The listening activity, where the service can show a dialog of a command whose own screen
     * is gone.
     */
    android.support.v4.app.FragmentActivity getActivity();
}
