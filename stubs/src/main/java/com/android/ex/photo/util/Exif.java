// Stand-in for the photo viewer's EXIF reader (AOSP photoviewer, com.android.ex.photo; not served by
// any Maven registry). Written from the app's callers: the rotation, in degrees, that the EXIF
// orientation tag of a JPEG stream asks for.
package com.android.ex.photo.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Exif {
    private static final int TAG_ORIENTATION = 0x0112;

    private Exif() {
    }

    /**
     * Returns 0, 90, 180 or 270: the clockwise rotation that makes the image upright; 0 when the
     * stream is not a JPEG, has no orientation or cannot be read. Reads at most byteSize bytes
     * (a negative byteSize means no limit). The stream is read, not closed.
     */
    public static int getOrientation(InputStream inputStream, long byteSize) {
        if (inputStream == null) {
            return 0;
        }
        try {
            DataInputStream in = new DataInputStream(inputStream);
            long limit = byteSize < 0 ? Long.MAX_VALUE : byteSize;
            long read = 0;
            if (in.readUnsignedShort() != 0xFFD8) {
                return 0;
            }
            read += 2;
            while (read + 4 <= limit) {
                int marker = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                read += 4;
                if ((marker & 0xFF00) != 0xFF00 || length < 2 || marker == 0xFFDA || marker == 0xFFD9) {
                    return 0;
                }
                byte[] segment = new byte[length - 2];
                in.readFully(segment);
                read += segment.length;
                if (marker == 0xFFE1 && segment.length > 14 && segment[0] == 'E' && segment[1] == 'x'
                        && segment[2] == 'i' && segment[3] == 'f' && segment[4] == 0 && segment[5] == 0) {
                    return orientationFromTiff(segment, 6);
                }
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        return 0;
    }

    private static int orientationFromTiff(byte[] b, int start) {
        boolean little;
        if (b[start] == 'I' && b[start + 1] == 'I') {
            little = true;
        } else if (b[start] == 'M' && b[start + 1] == 'M') {
            little = false;
        } else {
            return 0;
        }
        int ifd = start + readInt(b, start + 4, little);
        if (ifd < start || ifd + 2 > b.length) {
            return 0;
        }
        int count = readShort(b, ifd, little);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > b.length) {
                return 0;
            }
            if (readShort(b, entry, little) == TAG_ORIENTATION) {
                switch (readShort(b, entry + 8, little)) {
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    private static int readShort(byte[] b, int off, boolean little) {
        return little ? (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 : (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    private static int readInt(byte[] b, int off, boolean little) {
        return little
                ? (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24
                : (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }
}
