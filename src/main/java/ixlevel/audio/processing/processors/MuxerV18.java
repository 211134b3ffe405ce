/*
 * Writes encoded AAC samples into an MPEG-4 file through MediaMuxer on API 18 and up. The single
 * audio track is added, and the muxer started, when the codec reports its output format.
 * muxerStarted makes process require that start and lets finish skip stop when start never
 * happened.
 */
package ixlevel.audio.processing.processors;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.log.L;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class MuxerV18 implements Muxer {

    final EncodeProcessor encodeProcessor;
    private MediaMuxer mediaMuxer;
    private boolean muxerStarted;
    private int audioTrackIndex;

    MuxerV18(final EncodeProcessor encodeProcessor) {
        this.encodeProcessor = encodeProcessor;
    }

    @Override
    public void finish() {
        if (mediaMuxer != null) {
            // MediaMuxer refuses stop before start, e.g. when the codec gave no output format.
            if (muxerStarted) mediaMuxer.stop();
            mediaMuxer.release();
            muxerStarted = false;
        }
    }

    @Override
    public void init(String outputFile) throws IOException {
        mediaMuxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public void process(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        Assertion.assertTrue(muxerStarted);
        // Narrows the buffer to the bytes the codec reported for this sample.
        buffer.position(bufferInfo.offset);
        buffer.limit(bufferInfo.offset + bufferInfo.size);
        mediaMuxer.writeSampleData(audioTrackIndex, buffer, bufferInfo);
    }

    @Override
    public void start(MediaFormat mediaFormat) {
        Assertion.assertTrue(!muxerStarted);
        if (mediaFormat == null) {
            L.e("xxx: should not be null");
        } else if (!muxerStarted) {
            // addTrack must come before MediaMuxer.start. The returned index is reused for every
            // writeSampleData call.
            audioTrackIndex = mediaMuxer.addTrack(mediaFormat);
            mediaMuxer.start();
            muxerStarted = true;
        }
    }
}
