/*
 * Scales each valid sample of a chunk in place by a gain factor, which setGainFactor can change
 * between chunks. Format changes and finish do nothing.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

public class GainProcessor implements AudioProcessor {

    private double gainFactor;

    public GainProcessor(final double gainFactor) {
        this.gainFactor = gainFactor;
    }

    @Override
    public void finish() {
        // no ops
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioMediaFormat) {
        // no ops
    }

    @Override
    public boolean process(AudioChunk audioChunk) {
        final float[] buffer = audioChunk.audioSamples;
        // Only the valid samples: entries beyond them were scaled with the previous chunk.
        for (int i = 0, length = audioChunk.numberOfAudioSamples; i < length; i++) {
            // The compound assignment multiplies in double and narrows back to float, so 0.5f with
            // a factor of 1.5 becomes 0.75f. Results above 1 are not clipped.
            buffer[i] *= gainFactor;
        }
        return false;
    }

    public void setGainFactor(double gainFactor) {
        this.gainFactor = gainFactor;
    }

}
