/*
 * Encodes PCM chunks to AAC with MediaCodec and passes the encoded samples to a Muxer, which
 * writes the output file. The constructor builds the MediaFormat, picks the AAC profile and the
 * container, and opens the muxer. The first process call configures and starts the codec. Each
 * process call copies the chunk's bytes into codec input buffers, stamps each buffer with a
 * running presentation time, and after every attempt drains any ready output to the muxer. finish
 * queues end of stream, drains the codec, releases it and only then finishes the muxer.
 */
package ixlevel.audio.processing.processors;

import static ixlevel.audio.processing.C.EncodingFormats.*;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.utils.Utils;
import ixlevel.utils.log.L;

public class EncodeProcessor implements AudioProcessor {

    private static final String AAC_ENCODER_NAME = "audio/mp4a-latm";
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_NUMBER_OF_CHANNELS = 1;
    /**
     * Wait limit in microseconds (10 ms) for every input and output buffer dequeue.
     */
    private static final int TIME_OUT_US = 10_000;

    private Muxer muxer;
    private MediaFormat audioFormat;
    private MediaCodec codec;
    /**
     * Running play time of all PCM bytes queued so far. It stamps each queued input buffer and the
     * end-of-stream buffer, and it is reset to zero when the codec starts.
     */
    private long presentationTimestampUs;
    private AudioMediaFormat audioMediaFormat;
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;
    /**
     * True from the first process call until finish. It guards configure, which MediaCodec accepts
     * only before start.
     */
    private boolean codecStarted;

    /**
     * format ENCODING_FORMAT_AAC_LC_ADTS gives AAC-LC written as bare ADTS. ENCODING_FORMAT_AAC_HE_MP4
     * gives HE and ENCODING_FORMAT_AAC_ELD_MP4 gives ELD. ENCODING_FORMAT_AAC_LC_MP4 and any other
     * value fall back to LC. The muxer is opened here, but the codec is configured only
     * on the first process call, so format changes reported before then still apply.
     */
    public EncodeProcessor(String outputFile, int format,
                           AudioMediaFormat audioMediaFormat) throws IOException {
        this.audioMediaFormat = audioMediaFormat;
        audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, AAC_ENCODER_NAME);
        // The bit rate is fixed at 128 kbps for every profile and container.
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, DEFAULT_SAMPLE_RATE);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, DEFAULT_NUMBER_OF_CHANNELS);
        // The input's own rate and channels replace the defaults
        onAudioFormatChanged(audioMediaFormat);
        codec = MediaCodec.createEncoderByType(AAC_ENCODER_NAME);
        final boolean isAdts;
        final int profile;
        switch (format) {
            case ENCODING_FORMAT_AAC_LC_ADTS:
                isAdts = true;
                profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                break;
            case ENCODING_FORMAT_AAC_HE_MP4:
                isAdts = false;
                profile = MediaCodecInfo.CodecProfileLevel.AACObjectHE;
                break;
            case ENCODING_FORMAT_AAC_ELD_MP4:
                isAdts = false;
                profile = MediaCodecInfo.CodecProfileLevel.AACObjectELD;
                break;
            case ENCODING_FORMAT_AAC_LC_MP4:
            default:
                isAdts = false;
                profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                break;
        }
        // Stored in the format now and read when process configures the codec.
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        muxer = createMuxer(outputFile, profile, isAdts);
        muxer.init(outputFile);
    }

    private Muxer createMuxer(String outputFile, int profile, boolean isAdts) {
        // Below API 18, Mp4parserMuxer writes ADTS frames itself. From API 18 on, MediaMuxer is
        // used and the file is always MPEG-4, whatever isAdts says.
        return Utils.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                new Mp4parserMuxer(outputFile, profile, isAdts) :
                new MuxerV18(this);
    }

    private void drainEncoder() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Loops until no output is ready within the timeout or until the end-of-stream buffer has
        // been handled.
        while (true) {
            int res = codec.dequeueOutputBuffer(info, TIME_OUT_US);
            if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxer != null) {
                    // This arrives before the first encoded buffer. The muxer needs the output
                    // format, with its codec-specific data, before it can accept samples.
                    muxer.start(codec.getOutputFormat());
                }
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // On older API levels the output buffer array can be replaced, and indexes from
                // later dequeues refer to the new array.
                codecOutputBuffers = codec.getOutputBuffers();
            } else if (res < 0) {
                L.e("unexpected error: " + res);
            } else {
                ByteBuffer outputBuf = codecOutputBuffers[res];
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // codec config data is not written as a sample
                    info.size = 0;
                }
                if (info.size != 0) {
                    muxer.process(outputBuf, info);
                }
                // Each dequeued output buffer must go back to the codec, or the codec runs out of
                // buffers and stops producing output.
                codec.releaseOutputBuffer(res, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void updatePresentationTimestampUs(int numberOfBytes) {
        //Compute current time stamp
        presentationTimestampUs += (8L * numberOfBytes * 1000000L) / audioMediaFormat.bitsPerSample /
                audioMediaFormat.numberOfChannels / audioMediaFormat.sampleRate;
    }

    @Override
    public void finish() {
        // A codec that never got a chunk was never configured: it takes no end of stream.
        if (codec != null && !codecStarted) {
            codec.release();
            codec = null;
        }
        if (codec != null) {
            // If no input buffer frees up within the timeout, no end-of-stream flag is queued. The
            // drain below then stops at its first empty wait.
            int res = codec.dequeueInputBuffer(TIME_OUT_US);
            if (res != MediaCodec.INFO_TRY_AGAIN_LATER) {
                //queue end of stream, wait until encoder is drained
                codec.queueInputBuffer(res, 0, 0, presentationTimestampUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drainEncoder();
            codec.flush();
            codec.release();
            codec = null;
            codecStarted = false;
        }
        if (muxer != null) {
            muxer.finish();
        }
    }

    public int getPayloadDurationMillis() {
        // Gives the length of the queued PCM, not of the encoded output: microseconds divided by
        // 1000 and truncated.
        return (int) (presentationTimestampUs / 1000);
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioMediaFormat) {
        if (audioMediaFormat != null) {
            this.audioMediaFormat = audioMediaFormat;
            // Zero or negative values keep the previous setting. Once the codec has started these
            // keys are no longer read, and the new format only changes the timestamp math.
            if (this.audioMediaFormat.sampleRate > 0) {
                audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, this.audioMediaFormat.sampleRate);
            }
            if (this.audioMediaFormat.numberOfChannels > 0) {
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, this.audioMediaFormat.numberOfChannels);
            }
        }
    }

    @Override
    public boolean process(AudioChunk audioChunk) {
        if (!codecStarted) {
            // Configure and start the encoder on first use
            codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
            codecStarted = true;
            presentationTimestampUs = 0;
        }
        byte[] inputBuffer = audioChunk.audioSampleBytes;
        // Byte count of the chunk: 1024 samples of 16 bits give 2048 bytes.
        int max = (audioChunk.numberOfAudioSamples * audioMediaFormat.bitsPerSample / 8);
        int offset = 0;
        while (offset < max) {
            int chunkSize = max - offset;
            int chunkIndex = codec.dequeueInputBuffer(TIME_OUT_US);
            // INFO_TRY_AGAIN_LATER means no input buffer within the timeout. Draining output below
            // frees buffers before the retry.
            if (chunkIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                ByteBuffer byteBuffer = codecInputBuffers[chunkIndex];
                byteBuffer.clear();
                int bufferLimit = byteBuffer.limit();
                // A chunk larger than one codec buffer is split. With 2048 bytes and a 1024-byte
                // limit, it is queued as two buffers, each stamped with the time reached before
                // it.
                if (bufferLimit >= chunkSize) {
                    byteBuffer.put(inputBuffer, offset, chunkSize);
                    codec.queueInputBuffer(chunkIndex, 0, chunkSize, presentationTimestampUs, 0);
                    updatePresentationTimestampUs(chunkSize);
                    offset += chunkSize;
                } else {
                    byteBuffer.put(inputBuffer, offset, bufferLimit);
                    codec.queueInputBuffer(chunkIndex, 0, bufferLimit, presentationTimestampUs, 0);
                    updatePresentationTimestampUs(bufferLimit);
                    offset += bufferLimit;
                }
            }
            drainEncoder();
        }
        return false;
    }

}
