// Stand-in for the photo viewer's loader result (AOSP photoviewer, com.android.ex.photo; not served
// by any Maven registry). Written from the app's callers: a drawable (for animated images), a
// bitmap and a status.
package com.android.ex.photo.loaders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface PhotoBitmapLoaderInterface {

    class BitmapResult {
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_EXCEPTION = 1;
        /** Decoding ran out of memory; a retry at a smaller size may work. */
        public static final int STATUS_OUT_OF_MEMORY = 2;

        public Drawable drawable;
        public Bitmap bitmap;
        public int status;
    }
}
