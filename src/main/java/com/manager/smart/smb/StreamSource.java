package com.manager.smart.smb;

import com.manager.smart.error.StorageException;

import java.io.InputStream;

/**
 * Source of input streams that can be opened at a given offset.
 */
public abstract class StreamSource {

    /**
     * Opens the stream at offset 0.
     */
    public InputStream open() throws StorageException {
        return openAt(0L);
    }

    public abstract InputStream openAt(long start) throws StorageException;

    /**
     * Tells whether openAt can be called more than once to get the data again.
     */
    public abstract boolean isRepeatable();

}
