package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

/**
 * An AudioProcessor processes a stream of floats. A stream is passed in sequential order to this processor (from left to right).
 * The size of the previously processed buffer is also communicated to the AudioProcessor.
 * If the process chain should be stopped the process method should return true.
 *
 */
public interface AudioProcessor {
    /**
     * Called by the dispatcher to indicate the audio format has changed.
     *
     * @param audioFormat The new audio format.
     */
    void onAudioFormatChanged(AudioMediaFormat audioFormat);

    /**
     * Process the current buffer of audio, return true if the processing chain
     * should be stopped, false otherwise.
     *
     * @param audioSamples The current buffer of audio.
     * @return True if the processing chain should be stopped, false otherwise.
     */
    boolean process(AudioChunk audioSamples);

    /**
     * Clean up resources associated with this audio processor. No further processing will be asked after this method is called.
     */
    void finish();
}
