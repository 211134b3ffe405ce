package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

public class EchoProcessor implements AudioProcessor {

    private float[] echoBuffer;
    private int position;
    private int sampleRate;

    private double decay;
    private double echoLength;

    private volatile boolean echoLengthUpdated;

    /**
     * Constructs a new echo processor.
     *
     * @param echoLength The length of the echo in seconds.
     * @param decay      The decay per echo.
     * @param sampleRate The sample rate of the audio.
     */
    public EchoProcessor(final double echoLength, final double decay, final int sampleRate) {
        this.sampleRate = sampleRate;
        this.decay = decay;
        this.echoLength = echoLength;

        // Forces the ring buffer to be allocated immediately. Example: 44100 Hz and 0.5 s give
        // 22050 samples.
        echoLengthUpdated = true;
        applyEchoLength();
    }


    @Override
    public void finish() {
    }


    @Override
    public void onAudioFormatChanged(final AudioMediaFormat audioFormat) {
        sampleRate = audioFormat.sampleRate;
        // A new sample rate changes the ring length for the same echo length in seconds, so the
        // buffer is rebuilt at once.
        echoLengthUpdated = true;
        applyEchoLength();
    }


    @Override
    public boolean process(final AudioChunk audioEvent) {
        final float[] buffer = audioEvent.audioSamples;
        // A zero-length ring (echo length under one sample) skips processing, and the chunk passes
        // through unchanged.
        if (echoBuffer != null && echoBuffer.length > 0) {

            // Starts after the overlap so samples already echoed in the previous chunk are not
            // echoed twice. Runs to the last valid sample: entries past it are stale.
            for (int i = audioEvent.audioSampleOverlap; i < audioEvent.numberOfAudioSamples; i++) {
                // position is not reset when the ring is rebuilt, so a position past a shorter
                // ring wraps to 0 here.
                if (position >= echoBuffer.length) {
                    position = 0;
                }

                buffer[i] = (float) (buffer[i] + echoBuffer[position] * decay);
                echoBuffer[position] = buffer[i];
                position++;
            }
        }

        // A length change from setEchoLength takes effect only here, after the current chunk is
        // done.
        applyEchoLength();
        return false;
    }


    private void applyEchoLength() {
        if (echoLengthUpdated) {
            final float[] oldEchoBuffer = echoBuffer;
            final int newEchoBufferLength = (int) (sampleRate * echoLength);
            echoBuffer = new float[newEchoBufferLength];

            // Fill the new ring buffer by repeating the old data
            if (oldEchoBuffer != null && oldEchoBuffer.length > 0) {
                int remaining = echoBuffer.length;
                int pos = 0;
                // The old contents are tiled into the new ring. Example: old [a b c] into length 7
                // gives a b c a b c a; a shorter ring keeps only the first part of the old data.
                while (remaining >= oldEchoBuffer.length) {
                    System.arraycopy(oldEchoBuffer, 0, echoBuffer, pos, oldEchoBuffer.length);
                    pos = pos + oldEchoBuffer.length;
                    remaining = remaining - oldEchoBuffer.length;
                }
                if (remaining > 0) {
                    System.arraycopy(oldEchoBuffer, 0, echoBuffer, pos, remaining);
                }
            }

            echoLengthUpdated = false;
        }
    }


    public void setDecay(final double newDecay) {
        decay = newDecay;
    }


    /**
     * Change the Echo's length. The new length is only applied after the current buffer has been processed. A new ring buffer is
     * filled with old data that does fit in. If the new length is shorter than the old one, the old data is truncated.
     *
     * @param echoLength Length in seconds.
     */
    public void setEchoLength(final double echoLength) {
        // The volatile flag lets another thread request a change that the audio thread applies in
        // process.
        if (this.echoLength != echoLength) {
            this.echoLength = echoLength;
            echoLengthUpdated = true;
        }
    }
}
