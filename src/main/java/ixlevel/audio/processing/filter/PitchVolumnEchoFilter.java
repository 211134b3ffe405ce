/*
 * Changes pitch, adds an echo and scales the volume of a decoded input file, optionally playing
 * and saving the result. Stages are added in this order: WaveformSimilarityBasedOverlapAdd,
 * RateProcessor, echo, gain, then overshoot protection, playback and a WAV writer. Every stage is
 * a local held only by the dispatcher, so nothing can be changed after construction.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.EchoProcessor;
import ixlevel.audio.processing.processors.GainProcessor;
import ixlevel.audio.processing.processors.RateProcessor;
import ixlevel.audio.processing.processors.WaveformSimilarityBasedOverlapAdd;

public class PitchVolumnEchoFilter extends AudioFilter {
    private PitchVolumnEchoFilter(String inputFilePath, double gainFactor, double pitchFactor, double echoLength, double decay, boolean playbackEnabled)
            throws IOException, UnsupportedFormatException {
        this(inputFilePath, gainFactor, pitchFactor, echoLength, decay, playbackEnabled, false, null);
    }

    private PitchVolumnEchoFilter(String inputFilePath, double gainFactor, double pitchFactor, double echoLength, double decay, boolean playbackEnabled,
            boolean saveToFileEnabled, String outputFilePath) throws IOException, UnsupportedFormatException {
        super(playbackEnabled, saveToFileEnabled, outputFilePath);
        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        // Same pitch setup as PitchEchoFilter: one pitchFactor feeds both the overlap-add
        // parameters and the RateProcessor.
        WaveformSimilarityBasedOverlapAdd.Parameters parameters = WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(pitchFactor,
                this.audioDispatcher.getInputRawAudioFormat().sampleRate);
        WaveformSimilarityBasedOverlapAdd wsboa = new WaveformSimilarityBasedOverlapAdd(parameters);
        wsboa.setDispatcher(audioDispatcher);
        audioDispatcher.addAudioProcessor(wsboa);
        RateProcessor rateProcessor = new RateProcessor(pitchFactor, true);
        audioDispatcher.addAudioProcessor(rateProcessor);
        EchoProcessor echoProcessor = new EchoProcessor(echoLength, decay, this.audioDispatcher.getInputRawAudioFormat().sampleRate);
        audioDispatcher.addAudioProcessor(echoProcessor);
        // Gain is added after the echo stage and before overshoot protection.
        GainProcessor gainProcessor = new GainProcessor(gainFactor);
        audioDispatcher.addAudioProcessor(gainProcessor);
        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        audioThread = new Thread(audioDispatcher);
    }

    /**
     * gainFactor comes before pitchFactor and both are double, so swapped arguments still compile:
     * createFilter(path, 2.0, 1.0, 0.5, 0.3) means gain 2.0 and pitch 1.0.
     */
    public static PitchVolumnEchoFilter createFilter(String inputFilePath, double gainFactor, double pitchFactor, double echoLength, double decay)
            throws IOException, UnsupportedFormatException {
        return createFilter(inputFilePath, gainFactor, pitchFactor, echoLength, decay, true, false, null);
    }

    /**
     * Full form; when saving, the writer is always the plain WAV one, since
     * maybeEnableSaveToFile() is called without a format.
     */
    public static PitchVolumnEchoFilter createFilter(String inputFilePath, double gainFactor, double pitchFactor, double echoLength, double decay,
            boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath) throws IOException, UnsupportedFormatException {
        return new PitchVolumnEchoFilter(inputFilePath, gainFactor, pitchFactor, echoLength, decay, playbackEnabled,
                saveToFileEnabled, outputFilePath);
    }
}
