// Stand-in for the photo viewer's controller settings (AOSP photoviewer, com.android.ex.photo; not
// served by any Maven registry). The app reads only the largest edge, in pixels, that a photo is
// decoded to.
package com.android.ex.photo;

public class PhotoViewController {
    /** Largest width or height, in pixels, of a decoded photo. */
    public static int sMaxPhotoSize = 2048;

    private PhotoViewController() {
    }
}
