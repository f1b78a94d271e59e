/*
 * Runs a file search on one storage location and is itself the Cancelable handed to the file
 * system's search. search resolves the start directory and holds the viewer for the whole search.
 * On cancel or failure it reports the end to the listener, and the cancel flag is read and set
 * through synchronized methods.
 */
package com.manager.smart.search;

import android.content.Context;

import com.manager.smart.ViewSettings;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.util.Cancelable;
import com.sylalor.commons.reporter.Reporter;

public class SearchTask implements Cancelable {
    private ItemsListener listener;
    Context context;
    StoragePath source;
    boolean cancelled;


    public SearchTask(Context activity, StoragePath source, ItemsListener listener) {
        this.context = activity;
        this.source = source;
        this.listener = listener;
    }

    public synchronized boolean cancel() {
        cancelled = true;
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }


    public void search(String startpath, String query) {
        boolean show_hidden = ViewSettings.isShowHidden(context, source.getType(), source.getIndex(), false);
        FileSystem viewer = ViewerCache.getViewerForKey(source);
        // acquire is paired with release in the finally block, so the viewer is released however
        // the try block exits.
        viewer.acquire();
        if (startpath == null)
            startpath = source.getRootPath();
        // The flag is cleared at the start, so a cancel() that arrives before this line is
        // overwritten and the search still runs.
        cancelled = false;
        try {
            FileItem item = viewer.getFile(startpath);
            // A missing start path and a path that is not a directory both end in the catch below,
            // which sends onFinish.
            if (item == null)
                throw new StorageException();
            if (!item.isDirectory()) {
                Reporter.newReport().message("SEARCH NOT DIRECTORY").attach(source.toString() + ":" + startpath).submit();
                throw new StorageException();
            }
            // The viewer receives this task as its Cancelable while it reports matches to the
            // listener.
            viewer.search(item, query, show_hidden, listener, this);
            // After a cancelled search the listener gets onFinish; a search that ends normally gets
            // no callback here.
            if (isCancelled()) {
                listener.onFinish();
            }
        } catch (StorageException e) {
            listener.onFinish();
        } finally {
            viewer.release();
        }
    }

}
