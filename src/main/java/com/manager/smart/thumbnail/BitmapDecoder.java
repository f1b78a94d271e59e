/*
 * Image decoder for Universal Image Loader that replaces the step measuring an image before
 * decoding. It reads only the bitmap bounds and, when asked, the EXIF orientation from a reset or
 * reopened stream. It packs both into the loader's ImageFileInfo and leaves the actual decode to
 * the base class. The two inner classes only construct the base class's ImageFileInfo and
 * ExifInfo.
 */
package com.manager.smart.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder extends com.nostra13.universalimageloader.core.decode.BaseImageDecoder {

    public BitmapDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }

    @Override
    protected com.nostra13.universalimageloader.core.decode.BaseImageDecoder.ImageFileInfo defineImageSizeAndRotation(InputStream inputStream, com.nostra13.universalimageloader.core.decode.ImageDecodingInfo decodingInfo) throws IOException {
        // 원래 함수를 바꿈
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream allocates no pixels and fills only outWidth
        // and outHeight, which become the size returned below.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(inputStream, null, options);
        com.nostra13.universalimageloader.core.decode.BaseImageDecoder.ExifInfo exifInfo;
        if (decodingInfo.shouldConsiderExifParams()) {
            // The bounds pass has consumed the stream, so the orientation must be read from a
            // reset or reopened one.
            InputStream exifStream = resetStream(inputStream, decodingInfo);
            int exifOrientation;
            try {
                exifOrientation = com.android.ex.photo.util.Exif.getOrientation(exifStream, -1L);
            } finally {
                // Only a newly opened stream is closed here; the original stream belongs to the
                // caller.
                if (exifStream != inputStream) {
                    com.nostra13.universalimageloader.utils.IoUtils.closeSilently(exifStream);
                }
            }
            exifInfo = new DecodeInfo(exifOrientation, false);
        } else {
            // Without EXIF handling, the base class's default ExifInfo is used.
            exifInfo = new DecodeInfo();
        }
        // The rotation is passed to ImageSize as well as kept in the ExifInfo.
        return new DecodedImage(new com.nostra13.universalimageloader.core.assist.ImageSize(options.outWidth, options.outHeight, exifInfo.rotation), exifInfo);
    }

    @Override
    public Bitmap decode(com.nostra13.universalimageloader.core.decode.ImageDecodingInfo decodingInfo) throws IOException {
        return super.decode(decodingInfo);
    }

    class DecodedImage extends com.nostra13.universalimageloader.core.decode.BaseImageDecoder.ImageFileInfo {

        public DecodedImage(com.nostra13.universalimageloader.core.assist.ImageSize imageSize, com.nostra13.universalimageloader.core.decode.BaseImageDecoder.ExifInfo exif) {
            super(imageSize, exif);
        }
    }

    class DecodeInfo extends com.nostra13.universalimageloader.core.decode.BaseImageDecoder.ExifInfo {

        public DecodeInfo() {
        }

        public DecodeInfo(int rotation, boolean flipHorizontal) {
            super(rotation, flipHorizontal);
        }
    }
}
