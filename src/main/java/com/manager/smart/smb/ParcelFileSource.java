/*
 * Turns a ParcelFileDescriptor into a one-shot source. Each open makes a new stream over the same
 * descriptor and skips forward to the start; refresh closes the descriptor.
 */
package com.manager.smart.smb;

import android.os.ParcelFileDescriptor;

import com.manager.smart.error.StorageException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A source over a ParcelFileDescriptor (a pipe or stream whose length is unknown): it can be read
 * once; onRefresh closes the descriptor.
 */
public class ParcelFileSource extends CloudItemTask {

    private final ParcelFileDescriptor descriptor;

    public ParcelFileSource(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public InputStream openAt(long start) throws StorageException {
        // The stream reads from the descriptor's current position. For start 4096, the loop skips
        // until 4096 bytes have been passed.
        InputStream in = new FileInputStream(descriptor.getFileDescriptor());
        try {
            long left = start;
            while (left > 0) {
                long skipped = in.skip(left);
                // A skip of 0 or less means nothing more can be passed over, so the open fails
                // instead of looping forever.
                if (skipped <= 0) {
                    throw new StorageException("Cannot skip to " + start);
                }
                left -= skipped;
            }
        } catch (IOException e) {
            throw new StorageException(e);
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
            descriptor.close();
        } catch (IOException e) {
        }
    }
}
