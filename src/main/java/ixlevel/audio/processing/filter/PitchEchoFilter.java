/*
 * Changes pitch and adds an echo to a decoded input file, optionally playing and saving the
 * result. The chain is a WaveformSimilarityBasedOverlapAdd stage and a RateProcessor, both driven
 * by the same pitchFactor, then the echo stage, overshoot protection, playback and a WAV writer.
 * Every stage is a local variable held only by the dispatcher, so no factor can be changed after
 * construction.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.EchoProcessor;
import ixlevel.audio.processing.processors.RateProcessor;
import ixlevel.audio.processing.processors.WaveformSimilarityBasedOverlapAdd;

public class PitchEchoFilter extends AudioFilter {
    private PitchEchoFilter(String inputFilePath, double pitchFactor, double echoLength, double decay, boolean playbackEnabled) throws IOException,
            UnsupportedFormatException {
        this(inputFilePath, pitchFactor, echoLength, decay, playbackEnabled, false, null);
    }

    private PitchEchoFilter(String inputFilePath, double pitchFactor, double echoLength, double decay, boolean playbackEnabled, boolean saveToFileEnabled,
            String outputFilePath) throws IOException, UnsupportedFormatException {
        super(playbackEnabled, saveToFileEnabled, outputFilePath);
        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        WaveformSimilarityBasedOverlapAdd.Parameters parameters = WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(pitchFactor,
                this.audioDispatcher.getInputRawAudioFormat().sampleRate);
        WaveformSimilarityBasedOverlapAdd wsboa = new WaveformSimilarityBasedOverlapAdd(parameters);
        // The stage receives the dispatcher it is added to, as in PitchFilter.
        wsboa.setDispatcher(audioDispatcher);
        audioDispatcher.addAudioProcessor(wsboa);
        // Uses pitchFactor rather than a separate rate, like PitchFilter.createFilter(path,
        // pitchFactor); for example, 1.5 reaches both stages unchanged.
        RateProcessor rateProcessor = new RateProcessor(pitchFactor, true);
        audioDispatcher.addAudioProcessor(rateProcessor);
        // The echo is added after both pitch stages and also uses the input sample rate.
        EchoProcessor echoProcessor = new EchoProcessor(echoLength, decay, this.audioDispatcher.getInputRawAudioFormat().sampleRate);
        audioDispatcher.addAudioProcessor(echoProcessor);
        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        audioThread = new Thread(audioDispatcher);
    }

    /**
     * Preview form: playback on, no saving.
     */
    public static PitchEchoFilter createFilter(String inputFilePath, double pitchFactor, double echoLength, double decay) throws IOException,
            UnsupportedFormatException {
        return createFilter(inputFilePath, pitchFactor, echoLength, decay, true, false, null);
    }

    public static PitchEchoFilter createFilter(String inputFilePath, double pitchFactor, double echoLength, double decay, boolean playbackEnabled,
            boolean saveToFileEnabled, String outputFilePath) throws IOException, UnsupportedFormatException {
        return new PitchEchoFilter(inputFilePath, pitchFactor, echoLength, decay, playbackEnabled, saveToFileEnabled, outputFilePath);
    }
}
