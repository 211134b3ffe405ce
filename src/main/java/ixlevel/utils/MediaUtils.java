/*
 * Lists the audio MIME types that the device's encoders support, choosing one of two
 * codec-enumeration APIs by comparing Utils.SDK_INT with Lollipop. From Lollipop on, it builds a
 * MediaCodecList object and walks its array. Before that, it indexes codecs through the static
 * count-and-get calls. Both paths skip decoders and keep only types that begin with "audio/".
 */
package ixlevel.utils;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;

import ixlevel.utils.assertion.Assertion;

public class MediaUtils {

    /**
     * Generate audio encoder mimetypes list for current device
     */
    public static ArrayList getAudioEncoderMIMETypes() {
        // Collects the supported audio types of every encoder the device reports, and keeps
        // duplicates when several codecs share a type.
        ArrayList result;
        if (Utils.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = getAudioEncoderMIMETypesV21();
        } else {
            result = new ArrayList<>();
            int codecCount = MediaCodecList.getCodecCount();
            for (int i = 0; i < codecCount; i++) {
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!mediaCodecInfo.isEncoder()) {
                    continue;
                }
                for (String type : mediaCodecInfo.getSupportedTypes()) {
                    if (type.startsWith("audio/")) {
                        result.add(type);
                    }
                }
            }
        }
        return result;
    }

    /**
     * TargetApi only silences lint for the API-21 calls below, so callers must check the SDK level
     * first, as getAudioEncoderMIMETypes does.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ArrayList getAudioEncoderMIMETypesV21() {
        Assertion.assertTrue(Utils.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        ArrayList result = new ArrayList<>();
        // REGULAR_CODECS limits the list to codecs meant for ordinary buffer-to-buffer encoding or
        // decoding, unlike ALL_CODECS.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            for (String type : mediaCodecInfo.getSupportedTypes()) {
                if (type.startsWith("audio/")) {
                    result.add(type);
                }
            }
        }
        return result;
    }
}
