/*
 * Blends a looping background recording into each chunk's samples in place. For every chunk it
 * reads exactly as many background bytes as the chunk has new samples, from a DecodingAudioInput
 * or otherwise from a file stream. It converts those bytes to floats with the converter fixed at
 * construction and mixes them in with weights mainFactor and 1 - mainFactor. The byte and float
 * buffers are kept between chunks and only ever grow.
 */
package ixlevel.audio.processing.processors;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.audio.source.DecodingAudioInput;

public class MixProcessor implements AudioProcessor {

    /**
     * Weight of the chunk's own samples; the background gets 1 - mainFactor. It starts at 0.9 with
     * the path constructor and at 0.5 with a given input.
     */
    private float mainFactor;
    private final DecodingAudioInput backgroundDecodingAudioInput;
    private final String backgroundRecordingPath;
    private BufferedInputStream backgroundFileInputStream;
    private byte[] backgroundByteBuffer;
    private float[] backgroundFloatBuffer;
    private final AudioFloatConverter floatConverter;
    private final short bitsPerSample;

    public MixProcessor(final String backgroundRecordingPath, short bitsPerSample, boolean signed,
                        boolean bigEndian)
            throws UnsupportedFormatException {
        this.mainFactor = 0.9f;
        this.backgroundRecordingPath = backgroundRecordingPath;
        backgroundDecodingAudioInput = new DecodingAudioInput(this.backgroundRecordingPath);
        this.bitsPerSample = bitsPerSample;
        this.floatConverter = AudioFloatConverter.getConverter(bitsPerSample, signed, bigEndian);
    }

    public MixProcessor(final DecodingAudioInput backgroundDecodingAudioInput, short bitsPerSample, boolean signed,
                        boolean bigEndian) {
        this.mainFactor = 0.5f;
        this.backgroundDecodingAudioInput = backgroundDecodingAudioInput;
        this.backgroundRecordingPath = null;
        this.backgroundFileInputStream = null;
        this.bitsPerSample = bitsPerSample;
        this.floatConverter = AudioFloatConverter.getConverter(bitsPerSample, signed, bigEndian);
    }

    @Override
    public void finish() {
        try {
            if (backgroundDecodingAudioInput != null) {
                backgroundDecodingAudioInput.close();
            } else {
                backgroundFileInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioMediaFormat) {

    }

    @Override
    public boolean process(AudioChunk audioChunk) {
        float[] buffer = audioChunk.audioSamples;
        // Only samples after the overlap are new. 1024 samples with an overlap of 256 at 16 bits
        // need 2 * 768 = 1536 background bytes.
        int byteBufferSize = bitsPerSample / 8 *
                (audioChunk.numberOfAudioSamples - audioChunk.audioSampleOverlap);
        if (backgroundByteBuffer == null || backgroundByteBuffer.length < byteBufferSize) {
            backgroundByteBuffer = new byte[byteBufferSize];
        }
        try {
            int read = 0;
            // Keeps reading until the whole request is filled; after a short read it asks again
            // for the rest.
            while (true) {
                int count;
                if (backgroundDecodingAudioInput != null) {
                    count = backgroundDecodingAudioInput.read(backgroundByteBuffer, read,
                            byteBufferSize - read);
                } else {
                    count = backgroundFileInputStream.read(backgroundByteBuffer, read,
                            byteBufferSize - read);
                }
                if (count == -1) {
                    // background recording is shorter than needed, start it over
                    if (backgroundDecodingAudioInput != null) {
                        backgroundDecodingAudioInput.reset();
                    } else {
                        backgroundFileInputStream.close();
                        backgroundFileInputStream = new BufferedInputStream(
                                new FileInputStream(backgroundRecordingPath));
                    }
                    // Retries from the start of the background with the same read offset, so the
                    // bytes already read before the wrap stay in place.
                    continue;
                }
                read += count;
                if (read >= byteBufferSize) {
                    break;
                }
            }
            if (backgroundFloatBuffer == null ||
                    backgroundFloatBuffer.length < audioChunk.numberOfAudioSamples - audioChunk.audioSampleOverlap) {
                backgroundFloatBuffer = new float[audioChunk.numberOfAudioSamples - audioChunk.audioSampleOverlap];
            }
            // Converts only the new-sample count, even when the buffers are larger from an earlier
            // chunk.
            floatConverter.toFloatArray(backgroundByteBuffer, backgroundFloatBuffer,
                    audioChunk.numberOfAudioSamples - audioChunk.audioSampleOverlap);
            // Overlap samples are left as they are, and background sample 0 lines up with chunk
            // sample audioSampleOverlap. With mainFactor 0.9, a sample of 0.5 and a background
            // value of 1.0 give 0.45 + 0.1 = 0.55.
            for (int i = audioChunk.audioSampleOverlap; i < audioChunk.numberOfAudioSamples; i++) {
                buffer[i] = buffer[i] * mainFactor + backgroundFloatBuffer[i - audioChunk.audioSampleOverlap] * (1.f - mainFactor);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setMainFactor(float mainFactor) {
        this.mainFactor = mainFactor;
    }

}
