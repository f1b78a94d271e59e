// Stand-in for libaums' fs.UsbFile (com.github.mjdev:libaums 0.x): a file or directory on a USB
// volume. Only the members the app calls are here.
package com.github.mjdev.libaums.fs;

import java.io.IOException;

public interface UsbFile {
    boolean isDirectory();

    /** Size in bytes. */
    long getLength();

    /** Last modification time in milliseconds since the epoch. */
    long lastModified();

    /** Names of the entries of this directory. */
    String[] list() throws IOException;
}
