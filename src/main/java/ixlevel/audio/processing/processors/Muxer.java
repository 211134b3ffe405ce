/*
 * Sink for encoded AAC: init opens the file, start takes the codec output format, process writes
 * each sample, and finish closes.
 */
package ixlevel.audio.processing.processors;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

interface Muxer {

    void finish();

    void init(String outputFile) throws IOException;

    void process(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

    void start(MediaFormat mediaFormat);
}
