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

    // The members below serve the app's USB FileSource (smb/UsbStorage); signatures as in libaums.

    /** The file or directory at a path relative to this directory, or null when there is none. */
    UsbFile search(String path) throws IOException;

    String getName();

    void setName(String newName) throws IOException;

    UsbFile[] listFiles() throws IOException;

    /** Reads destination.remaining() bytes at the offset. */
    void read(long offset, java.nio.ByteBuffer destination) throws IOException;

    /** Writes source.remaining() bytes at the offset, growing the file as needed. */
    void write(long offset, java.nio.ByteBuffer source) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;

    UsbFile createDirectory(String name) throws IOException;

    UsbFile createFile(String name) throws IOException;

    /** Moves this entry into the destination directory. */
    void moveTo(UsbFile destination) throws IOException;

    /** Deletes the file, or the directory with everything in it. */
    void delete() throws IOException;
}
