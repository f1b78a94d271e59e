/*
 * Copies streams in fixed-size chunks with optional progress reports and cancellation checks, and
 * wraps byte arrays as repeatable stream sources. copy, copyWithProgress, readBytes and copyToFile
 * all end in copyWithBuffer, which does the work. Progress and cancellation are checked about
 * every 256 KiB, not on every read. The copy methods leave the streams open, except copyToFile,
 * which closes both.
 */
package com.manager.smart.smb;

import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    public static byte[] readBytes(InputStream input, int estimate) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(estimate);
        copy(input, bos);
        return bos.toByteArray();
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        try {
            // With no Cancelable the copy cannot be cancelled, so the -1 return is not reached in
            // practice.
            return copyWithProgress(input, output, -1, null, null);
        } catch (CancelledException e) {
            return -1;
        }
    }

    public static long copyWithProgress(InputStream input, OutputStream output,
                                        long totalSize,
                                        Cancelable cancelable,
                                        ProgressListener progress)
            throws CancelledException, IOException {
        final byte[] buffer = new byte[8192];
        return copyWithBuffer(input, output, totalSize, buffer, cancelable, progress);
    }

    public static long copyWithBuffer(InputStream input, OutputStream output,
                                      long totalSize,
                                      byte[] buffer,
                                      Cancelable cancelable,
                                      ProgressListener progress)
            throws CancelledException, IOException {
        long count = 0;
        int n1;
        long n2 = 0;
        // A zero-byte read is retried after a 5 ms pause rather than treated as end of stream.
        // Only a negative count ends the loop.
        while ((n1 = input.read(buffer)) >= 0) {
            if (n1 == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // ignore
                }
                continue;
            }
            output.write(buffer, 0, n1);
            count += n1;
            // Progress is reported and cancellation checked once at least 256 KiB has passed since
            // the last check. With full 8192-byte reads, that is every 32 reads.
            if (count - n2 >= 256 * 1024) {
                if (progress != null) {
                    progress.onProgress(count, totalSize);
                }
                // Cancellation is checked after the chunk is written, so the output already holds
                // every byte counted so far.
                if (cancelable != null && cancelable.isCancelled()) {
                    throw new CancelledException();
                }
                n2 = count;
            }
        }
        output.flush();
        // A final report always fires, even for a copy shorter than one reporting step.
        if (progress != null) {
            progress.onProgress(count, totalSize);
        }
        return count;
    }

    public static void copyToFile(InputStream inputStream, File file, long size) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // IO errors and cancellation are caught and dropped here, and the finally block closes
            // both streams either way.
            copyWithProgress(inputStream, out, size, null, null);
        } catch (IOException e) {
            // ignore
        } catch (CancelledException e) {
            // ignore
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public static StreamSource fromBytes(final byte[] bytes) {
        return new StreamSource() {

            @Override
            public InputStream openAt(long start) throws StorageException {
                try {
                    InputStream stream = new ByteArrayInputStream(bytes);
                    // Each call opens a fresh stream over the same array, which is what makes the
                    // source repeatable. An offset past the end leaves an empty stream.
                    if (start > 0) {
                        stream.skip(start);
                    }
                    return stream;
                } catch (IOException e) {
                    throw new StorageException(e);
                }
            }

            @Override
            public boolean isRepeatable() {
                return true;
            }
        };
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception e) {
                // ignore
            }
        }
    }

}
