/*
 * Scales a chunk down to full scale when it clips. If at least three samples exceed magnitude 1,
 * every sample is divided by the largest magnitude, so the peak lands at exactly ±1. With fewer
 * overshoots the chunk is left unchanged.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

public class OvershootProtectionProcessor implements AudioProcessor {

    private static final int OVERSHOOT_THRESHOLD = 3;

    @Override
    public void finish() {
        //No ops
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioMediaFormat) {
        //No ops
    }

    @Override
    public boolean process(AudioChunk audioChunk) {
        final float[] buffer = audioChunk.audioSamples;
        final int length = audioChunk.numberOfAudioSamples;
        int counter = 0;
        float max = 0f;
        for (int i = 0; i < length; i++) {
            final float v = Math.abs(buffer[i]);
            if (v > 1f) {
                counter++;
                if (v > max) {
                    max = v;
                }
            }
        }
        // normalize by the peak when enough samples exceed full scale
        if (counter >= OVERSHOOT_THRESHOLD) {
            for (int i = 0; i < length; i++) {
                // With a peak of 1.6, a sample of 0.8 becomes 0.5.
                buffer[i] = buffer[i] / max;
            }
        }
        return false;
    }

}
