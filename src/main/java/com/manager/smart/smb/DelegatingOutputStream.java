/*
 * Wraps one OutputStream and forwards every write, flush and close to it one for one, holding no
 * state besides that stream.
 */
package com.manager.smart.smb;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands every call on to the wrapped stream unchanged; subclasses add what happens around close.
 */
public class DelegatingOutputStream extends OutputStream {
    private final OutputStream out;

    public DelegatingOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        // The whole array is passed in one call, so the wrapped stream's own bulk write is used.
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
