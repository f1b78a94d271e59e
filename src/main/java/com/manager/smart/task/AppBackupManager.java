/*
 * Holds a batch of apps to back up until the command framework asks for the runnable command, then
 * hands the batch to an AppBackupTask.
 */
package com.manager.smart.task;

import com.manager.smart.appinfo.AppInfo;

import java.util.List;

public class AppBackupManager extends Command {

    private List<AppInfo> pendingItems;

    public static AppBackupManager create() {
        return new AppBackupManager();
    }

    public void startBackup(List<AppInfo> items, CommandListener listener) {
        this.pendingItems = items;
        setListener(listener);
        setState(CommandState.FILLED);
    }

    @Override
    public BaseCommand createCommand() {
        // The batch is cleared once it is handed over, so each startBackup feeds one task.
        AppBackupTask task = new AppBackupTask(getListener(), pendingItems);
        clearPending();
        return task;
    }

    public void clearPending() {
        pendingItems = null;
    }
}
