/*
 * Mixes a second audio source into a decoded input file, optionally playing and saving the result.
 * The second source comes either as a file path or as an existing DecodingAudioInput, and each has
 * its own constructor pair and createFilter pair. Both build the same chain: the mix stage,
 * overshoot protection, playback and a WAV writer. The mix stage is kept in a field so
 * setMainFactor can adjust it after construction.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.MixProcessor;
import ixlevel.audio.source.DecodingAudioInput;

public class MixFilter extends AudioFilter {
    private MixProcessor mixProcessor;

    private MixFilter(String inputFilePath, String mixFilePath, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
        this(inputFilePath, mixFilePath, playbackEnabled, false, null);
    }

    private MixFilter(String inputFilePath, String mixFilePath, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath) throws IOException,
            UnsupportedFormatException {
        super(playbackEnabled, saveToFileEnabled, outputFilePath);
        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        AudioMediaFormat audioMediaFormat = audioDispatcher.getInputRawAudioFormat();
        // Bit depth, signedness and byte order are taken from the main input's raw format, not
        // from the mix file.
        mixProcessor = new MixProcessor(mixFilePath, audioMediaFormat.bitsPerSample, audioMediaFormat.signed, audioMediaFormat.bigEndian);

        audioDispatcher.addAudioProcessor(mixProcessor);
        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        audioThread = new Thread(audioDispatcher);
    }

    private MixFilter(String inputFilePath, DecodingAudioInput mixInput, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
        this(inputFilePath, mixInput, playbackEnabled, false, null);
    }

    private MixFilter(String inputFilePath, DecodingAudioInput mixInput, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath) throws IOException,
            UnsupportedFormatException {
        super(playbackEnabled, saveToFileEnabled, outputFilePath);
        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        AudioMediaFormat audioMediaFormat = audioDispatcher.getInputRawAudioFormat();
        // Same chain as the path-based constructor; only the way the mix source is supplied
        // differs.
        mixProcessor = new MixProcessor(mixInput, audioMediaFormat.bitsPerSample, audioMediaFormat.signed, audioMediaFormat.bigEndian);

        audioDispatcher.addAudioProcessor(mixProcessor);
        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        audioThread = new Thread(audioDispatcher);
    }

    /**
     * Preview form for a mix file path: playback on, no saving.
     */
    public static MixFilter createFilter(String inputFilePath, String mixFilePath) throws IOException, UnsupportedFormatException {
        return createFilter(inputFilePath, mixFilePath, true, false, null);
    }

    public static MixFilter createFilter(String inputFilePath, String mixFilePath, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath)
            throws
            IOException, UnsupportedFormatException {
        return new MixFilter(inputFilePath, mixFilePath, playbackEnabled, saveToFileEnabled, outputFilePath);
    }

    /**
     * Preview form for a mix source object, with the same defaults.
     */
    public static MixFilter createFilter(String inputFilePath, DecodingAudioInput mixInput) throws IOException, UnsupportedFormatException {
        return createFilter(inputFilePath, mixInput, true, false, null);
    }

    public static MixFilter createFilter(String inputFilePath, DecodingAudioInput mixInput, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath)
            throws
            IOException, UnsupportedFormatException {
        return new MixFilter(inputFilePath, mixInput, playbackEnabled, saveToFileEnabled, outputFilePath);
    }

    /**
     * Forwards to the mix stage held in the dispatcher's chain, so no stage is rebuilt.
     */
    public void setMainFactor(float mainFactor) {
        if(mixProcessor!=null) {
            mixProcessor.setMainFactor(mainFactor);
        }
    }
}
