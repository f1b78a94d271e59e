package com.manager.smart.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Whether the device has a media decoder for a MIME type (MediaCodecList).
 */
public class CodecSupport {

    public static boolean hasDecoder(String mimeType) {
        MediaCodecInfo[] codecs;
        try {
            codecs = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
        } catch (RuntimeException e) {
            return false;
        }
        for (MediaCodecInfo codec : codecs) {
            if (codec.isEncoder()) {
                continue;
            }
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
