/*
 * Writes an input file as WAV after MultiChannelToMonoProcessor, with no playback and no format
 * choice. Stages are added in this order: channel reduction, overshoot protection, then the
 * writer.
 */
package ixlevel.audio.processing.filter;

import static ixlevel.audio.processing.C.EncodingFormats.ENCODING_PCM_WAV_MONO;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.MultiChannelToMonoProcessor;

public class MonoWavEncoder extends AudioFilter {
    private MonoWavEncoder(String inputFilePath, String outputFilePath) throws IOException, UnsupportedFormatException {
        super(false, true, outputFilePath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        // handle multi-channel
        MultiChannelToMonoProcessor multiChannelToMonoProcessor = new MultiChannelToMonoProcessor(audioDispatcher.getInputRawAudioFormat().numberOfChannels,
                true);
        audioDispatcher.addAudioProcessor(multiChannelToMonoProcessor);
        enableOvershootProtection();
        // Fixed to the mono WAV code, so the writer is always built with channel count 1, unlike
        // MonoAudioEncoder given format 0.
        maybeEnableSaveToFile(ENCODING_PCM_WAV_MONO);
        audioThread = new Thread(audioDispatcher);
    }

    /**
     * Takes no playback or save flags, because saving is always on.
     */
    public static MonoWavEncoder createFilter(String inputFilePath, String outputFilePath) throws IOException, UnsupportedFormatException {
        return new MonoWavEncoder(inputFilePath, outputFilePath);
    }
}
