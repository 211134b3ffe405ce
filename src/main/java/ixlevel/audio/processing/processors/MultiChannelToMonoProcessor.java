/*
 * Downmixes an interleaved multichannel chunk to mono, either by averaging each frame's channels
 * or by keeping the first channel. It replaces the chunk's sample array and count with the result.
 * The channel count follows every format change.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

public class MultiChannelToMonoProcessor implements AudioProcessor {

    private int channels;
    private final boolean mean;

    public MultiChannelToMonoProcessor(final int channels, final boolean mean) {
        this.channels = channels;
        this.mean = mean;
    }

    @Override
    public void finish() {
        //no ops
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioMediaFormat) {
        this.channels = audioMediaFormat.numberOfChannels;
    }

    @Override
    public boolean process(AudioChunk audioChunk) {
        float[] buffer = audioChunk.audioSamples;
        // One output value per frame: 1024 interleaved stereo samples give 512.
        float[] output = new float[audioChunk.numberOfAudioSamples / channels];
        if (mean) {
            if (channels == 2) {
                for (int i = 0; i < audioChunk.numberOfAudioSamples; i += channels) {
                    // The stereo case skips the inner loop; 0.2 and 0.6 average to 0.4.
                    output[i / channels] = (buffer[i] + buffer[i + 1]) / 2.f;
                }
            } else {
                for (int i = 0; i < audioChunk.numberOfAudioSamples; i += channels) {
                    // Summed in double before dividing by the channel count.
                    double sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += buffer[i + c];
                    }
                    output[i / channels] = (float) (sum / channels);
                }
            }
        } else {
            for (int i = 0; i < audioChunk.numberOfAudioSamples; i += channels) {
                output[i / channels] = buffer[i];
            }
        }
        audioChunk.audioSamples = output;
        audioChunk.numberOfAudioSamples = output.length;
        return false;
    }

}
