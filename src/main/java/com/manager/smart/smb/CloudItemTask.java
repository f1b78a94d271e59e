package com.manager.smart.smb;

/**
 * A StreamSource over content handed to the app (CopyCommand): it is read once and must be closed
 * with onRefresh when the write is over, whether it succeeded or not.
 */
public abstract class CloudItemTask extends StreamSource {

    /**
     * Closes what the source holds open.
     */
    public abstract void onRefresh();
}
