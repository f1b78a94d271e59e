/*
 * Wraps an InputStream so that each read or skip first checks a Cancelable and throws IOException
 * wrapping CancelledException once cancellation is signalled. After each successful transfer it
 * reports the running byte position and the total to a ProgressListener. The position starts at
 * the given offset, so a resumed transfer reports absolute progress against the total. Reads pass
 * through the SafeInputStream superclass, while skip calls the wrapped stream directly.
 */
package com.manager.smart.smb;

import com.manager.smart.error.CancelledException;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Inputstream wrapper to detect canceled and progress
 */
public class ProgressInputStream extends SafeInputStream {

    Cancelable cancelSignal;
    ProgressListener listener;
    long total;
    InputStream delegate;
    long bytesRead;
    
    public ProgressInputStream(InputStream in, long pos, long total, Cancelable cancel, ProgressListener listener)
    {
        super(in);
        // Starting at pos counts bytes already transferred before this stream was opened.
        this.bytesRead = pos; 
        this.listener = listener;
        this.total = total;
        this.cancelSignal = cancel;
        this.delegate = in;
    }
    

    @Override
    public boolean markSupported() {
        // Returning false keeps callers from mark/reset, which would replay bytes without
        // rewinding bytesRead.
        return false;
    }

    @Override
    public int read() throws IOException
    {
        if (cancelSignal != null && cancelSignal.isCancelled()) {
            throw new IOException(new CancelledException());
        }
        int read = super.read();
        // -1 marks end of stream and is not counted, and the listener is not called for it.
        if (read != -1) {
            bytesRead += 1;
            if (listener != null) listener.onProgress(bytesRead, total);
        }
        return read;
    }
    
    @Override
    public int read(byte[] buffer) throws IOException
    {
        if (cancelSignal != null && cancelSignal.isCancelled())
            throw new IOException(new CancelledException());
        
        int read = super.read(buffer);
        if (read != -1) {
            bytesRead += read;
            if (listener != null) listener.onProgress(bytesRead, total);
        }
        return read;
    }
    
    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException
    {
        if (cancelSignal != null && cancelSignal.isCancelled())
            throw new IOException(new CancelledException());
        
        int read = super.read(buffer, offset, count);
        if (read != -1) {
            bytesRead += read;
            if (listener != null) listener.onProgress(bytesRead, total);            
        }
        return read;
    }

    @Override
    public long skip(long byteCount) throws IOException
    {
        if (cancelSignal != null && cancelSignal.isCancelled())
            throw new IOException(new CancelledException());
        // Skipped bytes count as progress, so skipping ahead moves the reported position forward.
        long skip = delegate.skip(byteCount);
        if (skip != -1) {
            bytesRead += skip;
            if (listener != null) listener.onProgress(bytesRead, total);
        }
        return skip;
    }
}
