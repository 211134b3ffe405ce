/*
 * Applies an echo to a decoded input file, optionally playing and saving the result. The
 * constructor adds the echo stage, then overshoot protection, playback and a WAV writer. It keeps
 * the echo stage in a field so setDecay and setEchoLength change the same instance the dispatcher
 * holds.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.EchoProcessor;

public class EchoFilter extends AudioFilter {
    private EchoProcessor echoProcessor;

    private EchoFilter(String inputFilePath, double echoLength, double decay, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
        this(inputFilePath, echoLength, decay, playbackEnabled, false, null);
    }

    private EchoFilter(String inputFilePath, double echoLength, double decay, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath)
            throws IOException, UnsupportedFormatException {
        super(playbackEnabled, saveToFileEnabled, outputFilePath);
        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        // The echo stage takes the input's sample rate, so the dispatcher must exist before this
        // line.
        echoProcessor = new EchoProcessor(echoLength, decay, this.audioDispatcher.getInputRawAudioFormat().sampleRate);
        audioDispatcher.addAudioProcessor(echoProcessor);
        enableOvershootProtection();
        maybeEnablePlayback();
        // Adds no writer unless the caller passed saveToFileEnabled true, which the three-argument
        // createFilter does not.
        maybeEnableSaveToFile();
        audioThread = new Thread(audioDispatcher);
    }

    /**
     * Preview form: playback on, no saving and no output path.
     */
    public static EchoFilter createFilter(String inputFilePath, double echoLength, double decay) throws IOException, UnsupportedFormatException {
        return createFilter(inputFilePath, echoLength, decay, true, false, null);
    }

    public static EchoFilter createFilter(String inputFilePath, double echoLength, double decay, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath)
            throws IOException,
            UnsupportedFormatException {
        return new EchoFilter(inputFilePath, echoLength, decay, playbackEnabled, saveToFileEnabled, outputFilePath);
    }

    public void setDecay(double decay) {
        echoProcessor.setDecay(decay);
    }

    public void setEchoLength(double echoLength) {
        echoProcessor.setEchoLength(echoLength);
    }
}
