/*
 * Changes the pitch and playback rate of a decoded input file through a
 * WaveformSimilarityBasedOverlapAdd stage followed by a RateProcessor, then overshoot protection,
 * optional playback and a WAV writer. Both stages and the input format are kept in fields so
 * setPitchFactor can retune them on the same dispatcher.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.RateProcessor;
import ixlevel.audio.processing.processors.WaveformSimilarityBasedOverlapAdd;

public class PitchFilter extends AudioFilter {
    /**
     * Kept for its sample rate, which setPitchFactor needs to rebuild the stage parameters.
     */
    private AudioMediaFormat audioMediaFormat;
    private WaveformSimilarityBasedOverlapAdd wsboa;
    private RateProcessor rateProcessor;

    private PitchFilter(String inputFilePath, double pitchFactor, double rateFactor, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
        this(inputFilePath, pitchFactor, rateFactor, playbackEnabled, false, null);
    }

    private PitchFilter(String inputFilePath, double pitchFactor, double rateFactor, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath)
            throws IOException, UnsupportedFormatException {
        super(playbackEnabled, saveToFileEnabled, outputFilePath);
        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        audioMediaFormat = audioDispatcher.getInputRawAudioFormat();
        WaveformSimilarityBasedOverlapAdd.Parameters parameters = WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(pitchFactor,
                audioMediaFormat.sampleRate);
        wsboa = new WaveformSimilarityBasedOverlapAdd(parameters);
        wsboa.setDispatcher(audioDispatcher);
        audioDispatcher.addAudioProcessor(wsboa);
        // Takes rateFactor, so the two stages can differ, e.g. pitch 1.5 with rate 1.0.
        rateProcessor = new RateProcessor(rateFactor, true);
        audioDispatcher.addAudioProcessor(rateProcessor);
        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        audioThread = new Thread(audioDispatcher);
    }

    /**
     * Uses pitchFactor for both stages, e.g. 1.2 gives pitch 1.2 and rate 1.2.
     */
    public static PitchFilter createFilter(String inputFilePath, double pitchFactor) throws IOException, UnsupportedFormatException {
        return createFilter(inputFilePath, pitchFactor, pitchFactor, true, false, null);
    }

    /**
     * Playback on and no saving, with pitch and rate set separately.
     */
    public static PitchFilter createFilter(String inputFilePath, double pitchFactor, double rateFactor) throws IOException, UnsupportedFormatException {
        return createFilter(inputFilePath, pitchFactor, rateFactor, true, false, null);
    }

    public static PitchFilter createFilter(String inputFilePath, double pitchFactor, double rateFactor, boolean playbackEnabled, boolean saveToFileEnabled,
            String outputFilePath) throws IOException, UnsupportedFormatException {
        return new PitchFilter(inputFilePath, pitchFactor, rateFactor, playbackEnabled, saveToFileEnabled, outputFilePath);
    }

    /**
     * Sets both stages to the same value and replaces any separate rateFactor: a filter made with
     * pitch 1.5 and rate 1.0 and then given 1.2 ends with both at 1.2.
     */
    public void setPitchFactor(double pitchFactor) {
        wsboa.setParameters(WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(pitchFactor, audioMediaFormat.sampleRate));
        rateProcessor.setFactor(pitchFactor);
    }
}
