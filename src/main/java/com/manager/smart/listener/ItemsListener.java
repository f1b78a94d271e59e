package com.manager.smart.listener;

import com.manager.smart.smb.FileItem;

import java.util.List;

/**
 * Listener per eventi su lista voci.
 */
public interface ItemsListener {
    /**
     * Called before items are delivered, with onFinish closing the sequence.
     */
    void onStart();
    void onItemsLoaded(List<FileItem> files);

    void onFinish();
}
