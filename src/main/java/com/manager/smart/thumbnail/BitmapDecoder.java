package com.manager.smart.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder extends com.e.a.b.b.a_2 {

    public BitmapDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }

    @Override
    protected com.e.a.b.b.a_2.b_2 a(InputStream inputStream, com.e.a.b.b.c_2 decodingInfo) throws IOException {
        // 원래 함수를 바꿈
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded; the stream is not reset here before the EXIF read.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(inputStream, null, options);
        com.e.a.b.b.a_2.a_3 exifInfo;
        if (decodingInfo.h()) {
            // The EXIF orientation gives the rotation of the DecodeInfo; flip is always false.
            int exifOrientation = com.android.ex.photo.e.a_2.a(b(inputStream, decodingInfo), -1L);
            exifInfo = new DecodeInfo(exifOrientation, false);
        } else {
            exifInfo = new DecodeInfo();
        }
        return new DecodedImage(new com.e.a.b.a.e_2(options.outWidth, options.outHeight, exifInfo.b), exifInfo);
    }

    @Override
    public Bitmap a(com.e.a.b.b.c_2 decodingInfo) throws IOException {
        return super.a(decodingInfo);
    }

    class DecodedImage extends com.e.a.b.b.a_2.b_2 {

        public DecodedImage(com.e.a.b.a.e_2 imageSize, com.e.a.b.b.a_2.a_3 exif) {
            super(imageSize, exif);
        }
    }

    class DecodeInfo extends com.e.a.b.b.a_2.a_3 {

        public DecodeInfo() {
        }

        public DecodeInfo(int rotation, boolean flipHorizontal) {
            super(rotation, flipHorizontal);
        }
    }
}
