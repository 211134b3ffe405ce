package ixlevel.audio.source;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;

/**
 * Decodes the first audio track of a compressed file to 16-bit PCM with MediaExtractor and
 * MediaCodec. The format starts as the track describes it; when the decoder reports its real
 * output format (HE-AAC, for example, can double the rate), the listener is told.
 */
public class DecodingAudioInput implements RawAudioInput {

    private static final int TIME_OUT_US = 10_000;

    private final MediaExtractor extractor = new MediaExtractor();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private AudioMediaFormat mediaFormat;
    private Listener listener;
    private boolean inputDone;
    private boolean outputDone;

    /**
     * The output buffer whose bytes read hands out, or -1 when none is held.
     */
    private int outputIndex = -1;

    public DecodingAudioInput(String filePath) throws UnsupportedFormatException {
        try {
            extractor.setDataSource(filePath);
            startDecoder();
        } catch (IOException e) {
            close();
            throw new UnsupportedFormatException(e);
        }
    }

    public DecodingAudioInput(AssetFileDescriptor afd) throws UnsupportedFormatException {
        try {
            extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            startDecoder();
        } catch (IOException e) {
            close();
            throw new UnsupportedFormatException(e);
        }
    }

    private void startDecoder() throws IOException, UnsupportedFormatException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            final MediaFormat format = extractor.getTrackFormat(i);
            final String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                mediaFormat = toAudioMediaFormat(format, AudioMediaFormat.UNKNOWN);
                final MediaCodec codec = MediaCodec.createDecoderByType(mime);
                codec.configure(format, null, null, 0);
                codec.start();
                decoder = codec;
                inputBuffers = decoder.getInputBuffers();
                outputBuffers = decoder.getOutputBuffers();
                return;
            }
        }
        close();
        throw new UnsupportedFormatException("No audio track found");
    }

    /**
     * A format without a duration, such as the decoder's output format, keeps durationMillis.
     */
    private static AudioMediaFormat toAudioMediaFormat(MediaFormat format, long durationMillis) {
        final AudioMediaFormat.Builder builder = new AudioMediaFormat.Builder();
        builder.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        builder.numberOfChannels = (short) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        builder.bitsPerSample = 16;
        builder.signed = true;
        builder.bigEndian = false;
        builder.durationMillis = format.containsKey(MediaFormat.KEY_DURATION) ?
                format.getLong(MediaFormat.KEY_DURATION) / 1000 : durationMillis;
        return builder.build();
    }

    @Override
    public AudioMediaFormat getMediaFormat() {
        return mediaFormat;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        while (outputIndex < 0) {
            if (outputDone) {
                return -1;
            }
            queueInput();
            dequeueOutput();
        }
        final ByteBuffer output = outputBuffers[outputIndex];
        final int count = Math.min(length, output.remaining());
        output.get(buffer, offset, count);
        if (!output.hasRemaining()) {
            decoder.releaseOutputBuffer(outputIndex, false);
            outputIndex = -1;
        }
        return count;
    }

    /**
     * Hands the decoder one compressed sample, or the end of stream once the track is exhausted.
     */
    private void queueInput() {
        if (inputDone) {
            return;
        }
        final int index = decoder.dequeueInputBuffer(TIME_OUT_US);
        if (index >= 0) {
            final int size = extractor.readSampleData(inputBuffers[index], 0);
            if (size < 0) {
                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputDone = true;
            } else {
                decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                extractor.advance();
            }
        }
    }

    /**
     * Takes at most one event from the decoder: a format change, new buffers, or a buffer of PCM,
     * which becomes the one read hands out.
     */
    private void dequeueOutput() {
        final int index = decoder.dequeueOutputBuffer(bufferInfo, TIME_OUT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mediaFormat = toAudioMediaFormat(decoder.getOutputFormat(), mediaFormat.durationMillis);
            if (listener != null) {
                listener.onAudioFormatChanged();
            }
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = decoder.getOutputBuffers();
        } else if (index >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true;
            }
            if (bufferInfo.size > 0) {
                final ByteBuffer output = outputBuffers[index];
                output.limit(bufferInfo.offset + bufferInfo.size);
                output.position(bufferInfo.offset);
                outputIndex = index;
            } else {
                decoder.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * Lands on the sync sample at or before positionMillis; every audio sample is one in common
     * formats.
     */
    @Override
    public int seekTo(long positionMillis) {
        extractor.seekTo(positionMillis * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // flush returns every buffer to the decoder, the held one included.
        decoder.flush();
        outputIndex = -1;
        inputDone = false;
        outputDone = false;
        final long sampleTimeUs = extractor.getSampleTime();
        final long landedMillis = sampleTimeUs >= 0 ? sampleTimeUs / 1000 : positionMillis;
        return (int) (landedMillis * mediaFormat.sampleRate / 1000 * mediaFormat.numberOfChannels * mediaFormat.bitsPerSample / 8);
    }

    /**
     * Starts decoding again from the beginning.
     */
    public void reset() {
        seekTo(0);
    }

    @Override
    public void close() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        extractor.release();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
