package com.manager.smart.listener;

import com.manager.smart.StorageLocation2;

/**
 * Listener per il cambio di modalità.
 */
public interface ModeListener {

    /**
     * Both callbacks carry the fragment id of the target mode.
     */
    void onModeChanged(int aFragmentId);

    void onDeviceMode(StorageLocation2 store2, int aFragmentId);
}
