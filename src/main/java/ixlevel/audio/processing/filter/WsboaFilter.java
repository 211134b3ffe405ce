/*
 * Sets up a tempo change on one file using waveform-similarity overlap-add. The dispatcher reads
 * the input and its raw format is kept. A WaveformSimilarityBasedOverlapAdd is built from
 * slowdownDefaults for the factor and that format's sample rate, tied to the dispatcher, and
 * registered as its first processor. Overshoot protection, optional playback and saving follow,
 * and audioThread wraps the dispatcher without starting it.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.WaveformSimilarityBasedOverlapAdd;

public class WsboaFilter extends AudioFilter {

    private WaveformSimilarityBasedOverlapAdd wsboa;
    /**
     * Captured once at construction so that setTempo can rebuild parameters with the same sample
     * rate.
     */
    private AudioMediaFormat audioMediaFormat;

    private WsboaFilter(String inputPath, double factor, boolean playback) throws IOException, UnsupportedFormatException {
        this(inputPath, factor, playback, false, null);
    }


    private WsboaFilter(String inputPath, double factor, boolean playback, boolean saveToFile, String outputPath) throws IOException, UnsupportedFormatException {
        super(playback, saveToFile, outputPath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));
        audioMediaFormat = audioDispatcher.getInputRawAudioFormat();

        WaveformSimilarityBasedOverlapAdd.Parameters parameters = WaveformSimilarityBasedOverlapAdd.Parameters.slowdownDefaults(factor, audioMediaFormat.sampleRate);
        wsboa = new WaveformSimilarityBasedOverlapAdd(parameters);
        wsboa.setDispatcher(audioDispatcher);

        audioDispatcher.addAudioProcessor(wsboa);

        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();

        audioThread = new Thread(audioDispatcher);
    }


    public static WsboaFilter createFilter(String inputPath, double factor) throws IOException, UnsupportedFormatException {
        // Defaults to playback on and no file output.
        return createFilter(inputPath, factor, true, false, null);
    }


    public static WsboaFilter createFilter(String inputPath, double factor, boolean playback, boolean saveToFile, String outputPath) throws IOException, UnsupportedFormatException {
        return new WsboaFilter(inputPath, factor, playback, saveToFile, outputPath);
    }


    public void setTempo(double factor) {
        // Builds a fresh parameter set instead of adjusting the current one, with the factor as
        // the only input that changes.
        wsboa.setParameters(WaveformSimilarityBasedOverlapAdd.Parameters.slowdownDefaults(factor, audioMediaFormat.sampleRate));
    }
}
