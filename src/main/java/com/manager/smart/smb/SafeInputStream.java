/*
 * Delegates every InputStream call to a wrapped stream and turns runtime exceptions from it into
 * IOExceptions, so callers only need to handle the checked type. mark and markSupported pass
 * through unchanged.
 */
package com.manager.smart.smb;

import java.io.IOException;
import java.io.InputStream;

public class SafeInputStream extends InputStream {

    InputStream stream;

    public SafeInputStream(InputStream stream) {
        // A null stream is rejected up front, so later calls never hit a null delegate.
        if (stream == null) {
            throw new IllegalArgumentException("InputStream is null");
        }
        this.stream = stream;
    }

    @Override
    public int available() throws IOException {
        try {
            return stream.available();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            stream.close();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void mark(final int readlimit) {
        // mark cannot declare IOException, so a runtime failure from the delegate passes through
        // unwrapped.
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            return stream.read();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(final byte[] buf) throws IOException {
        try {
            return stream.read(buf);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(final byte[] buf, final int offset, final int length) throws IOException {
        try {
            return stream.read(buf, offset, length);
        } catch (RuntimeException e) {
            throw new IOException();
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            stream.reset();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long skip(final long n) throws IOException {
        try {
            // The delegate's count is returned as is, and it may be less than n.
            return stream.skip(n);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
