/*
 * Resamples each chunk by a ratio of output to input samples and puts the result back into the
 * chunk, replacing its sample array and count.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.resample.Resampler;

public class RateProcessor implements AudioProcessor {

    // Ratio of output samples to input samples.
    private double factor;
    private Resampler resampler;
    private float[] processedSamples;

    public RateProcessor(double factor, boolean useHQ) {

        this.factor = factor;
        resampler = new Resampler(useHQ, 0.2, 5.0);
    }

    @Override
    public void finish() {
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioMediaFormat) {
    }

    @Override
    public boolean process(AudioChunk audioChunk) {

        float[] samplesToProcess = audioChunk.audioSamples;

        // Output room is the valid input count times the factor, truncated: 1000 samples at 1.5
        // give 1500 floats.
        if (processedSamples == null || processedSamples.length != (int)(audioChunk.numberOfAudioSamples * factor))
            processedSamples = new float[(int)(audioChunk.numberOfAudioSamples * factor)];

        Resampler.Result result = resampler.process(factor, samplesToProcess, 0, audioChunk.numberOfAudioSamples, false, processedSamples, 0, processedSamples.length);

        // The chunk now holds this processor's buffer, which the next call overwrites.
        audioChunk.audioSamples = processedSamples;
        // Only the samples the resampler actually produced count as valid.
        audioChunk.numberOfAudioSamples = result.outputSamplesGenerated;

        return false;
    }

    public void setFactor(double newFactor) {

        factor = newFactor;
    }
}
