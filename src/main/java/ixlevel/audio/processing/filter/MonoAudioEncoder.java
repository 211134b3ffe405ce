/*
 * Encodes an input file after passing it through MultiChannelToMonoProcessor, with no playback.
 * The channel stage is built from the input's channel count and goes first, then overshoot
 * protection, then the writer picked by format.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.MultiChannelToMonoProcessor;

public class MonoAudioEncoder extends AudioFilter {
    private MonoAudioEncoder(String inputFilePath, String outputFilePath, int format) throws IOException, UnsupportedFormatException {
        super(false, true, outputFilePath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        // handle multi-channel
        MultiChannelToMonoProcessor multiChannelToMonoProcessor = new MultiChannelToMonoProcessor(audioDispatcher.getInputRawAudioFormat().numberOfChannels,
                true);
        audioDispatcher.addAudioProcessor(multiChannelToMonoProcessor);
        enableOvershootProtection();
        // Format 5 gives the WAV writer with channel count 1, format 0 gives the writer built
        // without a channel count, and the AAC codes go to the encoder.
        maybeEnableSaveToFile(format);
        audioThread = new Thread(audioDispatcher);
    }

    public static MonoAudioEncoder createFilter(String inputFilePath, String outputFilePath, int format) throws IOException, UnsupportedFormatException {
        return new MonoAudioEncoder(inputFilePath, outputFilePath, format);
    }
}
