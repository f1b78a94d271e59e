// Stand-in for libaums' fs.FileSystem (com.github.mjdev:libaums 0.x): a mounted partition's file
// system. Only the members the app calls are here.
package com.github.mjdev.libaums.fs;

public interface FileSystem {
    UsbFile getRootDirectory();

    long getCapacity();

    long getFreeSpace();
}
