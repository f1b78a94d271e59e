/*
 * Hands out the single stream it holds, only from position 0, and closes it on refresh, so it
 * serves one read.
 */
package com.manager.smart.smb;

import com.manager.smart.error.StorageException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source over one open InputStream: it can be read once, from its start.
 */
public class InputStreamSource extends CloudItemTask {

    private final InputStream in;

    public InputStreamSource(InputStream in) {
        this.in = in;
    }

    @Override
    public InputStream openAt(long start) throws StorageException {
        // Any nonzero start fails because the wrapped stream is neither reopened nor skipped here.
        if (start != 0) {
            throw new StorageException("Stream source cannot be opened at " + start);
        }
        return in;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public void onRefresh() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
