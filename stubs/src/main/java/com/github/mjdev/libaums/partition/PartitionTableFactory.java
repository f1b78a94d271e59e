// Stand-in for libaums' partition.PartitionTableFactory (com.github.mjdev:libaums 0.x); the app uses
// only its exception for a partition table it cannot read.
package com.github.mjdev.libaums.partition;

import java.io.IOException;

public class PartitionTableFactory {
    private PartitionTableFactory() {
    }

    public static class UnsupportedPartitionTableException extends IOException {
        public UnsupportedPartitionTableException() {
            super();
        }
    }
}
