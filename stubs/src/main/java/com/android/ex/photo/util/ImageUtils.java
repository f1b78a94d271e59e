// Stand-in for the photo viewer's image helpers (AOSP photoviewer, com.android.ex.photo; not served
// by any Maven registry). Written from the app's callers: open a photo as a stream and decode it
// down to a largest edge, turned upright by its EXIF orientation.
package com.android.ex.photo.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /** Opens a fresh stream on the photo each time it is called. */
    public interface InputStreamFactory {
        InputStream createInputStream() throws IOException;
    }

    private ImageUtils() {
    }

    public static InputStreamFactory createInputStreamFactory(final ContentResolver resolver, final Uri uri) {
        return new InputStreamFactory() {
            @Override
            public InputStream createInputStream() throws IOException {
                InputStream in = resolver.openInputStream(uri);
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
                return in;
            }
        };
    }

    /**
     * Decodes the photo so that neither side is larger than maxSize (halving the size as often as
     * needed). Status: 0 decoded, 1 failed, 2 out of memory.
     */
    public static BitmapResult createLocalBitmap(InputStreamFactory factory, int maxSize) {
        BitmapResult result = new BitmapResult();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = factory.createInputStream();
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                result.status = BitmapResult.STATUS_EXCEPTION;
                return result;
            }
            int sampleSize = 1;
            if (maxSize > 0) {
                while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > maxSize) {
                    sampleSize *= 2;
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap;
            in = factory.createInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                result.status = BitmapResult.STATUS_EXCEPTION;
                return result;
            }
            int orientation;
            in = factory.createInputStream();
            try {
                orientation = Exif.getOrientation(in, -1L);
            } finally {
                in.close();
            }
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
            result.bitmap = bitmap;
            result.status = BitmapResult.STATUS_SUCCESS;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            result.status = BitmapResult.STATUS_EXCEPTION;
        } catch (OutOfMemoryError e) {
            result.status = BitmapResult.STATUS_OUT_OF_MEMORY;
        }
        return result;
    }
}
