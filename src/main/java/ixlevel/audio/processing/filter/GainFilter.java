/*
 * Scales the volume of a decoded input file by a gain factor, optionally playing and saving the
 * result. The gain stage is added before overshoot protection, playback and the WAV writer. It is
 * kept in a field so setGainFactor changes the instance already in the dispatcher's chain.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.GainProcessor;

public class GainFilter extends AudioFilter {
    private GainProcessor gainProcessor;

    private GainFilter(String inputFilePath, double gainFactor, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
        this(inputFilePath, gainFactor, playbackEnabled, false, null);
    }

    private GainFilter(String inputFilePath, double gainFactor, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath) throws IOException,
            UnsupportedFormatException {
        super(playbackEnabled, saveToFileEnabled, outputFilePath);
        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        gainProcessor = new GainProcessor(gainFactor);
        // Added ahead of overshoot protection in the chain.
        audioDispatcher.addAudioProcessor(gainProcessor);
        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        audioThread = new Thread(audioDispatcher);
    }

    /**
     * Preview form: playback on and saving off, so isPreview() returns true.
     */
    public static GainFilter createFilter(String inputFilePath, double gainFactor) throws IOException, UnsupportedFormatException {
        return createFilter(inputFilePath, gainFactor, true, false, null);
    }

    public static GainFilter createFilter(String inputFilePath, double gainFactor, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath)
            throws
            IOException, UnsupportedFormatException {
        return new GainFilter(inputFilePath, gainFactor, playbackEnabled, saveToFileEnabled, outputFilePath);
    }

    /**
     * Forwards to the stage built in the constructor; no new processor is added.
     */
    public void setGainFactor(double gainFactor) {
        gainProcessor.setGainFactor(gainFactor);
    }
}
