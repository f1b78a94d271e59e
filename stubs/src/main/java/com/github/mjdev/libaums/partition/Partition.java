// Stand-in for libaums' partition.Partition (com.github.mjdev:libaums 0.x): one partition of a
// device and the file system on it. Only the members the app calls are here.
package com.github.mjdev.libaums.partition;

import com.github.mjdev.libaums.fs.FileSystem;

public class Partition {
    private final FileSystem fileSystem;

    public Partition(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }
}
