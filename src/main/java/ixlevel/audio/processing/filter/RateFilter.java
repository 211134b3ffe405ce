/*
 * Sets up a rate-changing pipeline over one audio file. An AudioDispatcher reads the input, and a
 * RateProcessor holding the factor is registered as its first processor. The AudioFilter base then
 * adds overshoot protection and, depending on the flags, playback and file output, and the
 * dispatcher is wrapped in audioThread, which is not started here. Instances come only from
 * createFilter, and setFactor later changes the factor on the same processor.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.RateProcessor;

public class RateFilter extends AudioFilter {

    private RateProcessor rateProcessor;

    private RateFilter(String inputPath, double factor, boolean playback) throws IOException, UnsupportedFormatException {
        this(inputPath, factor, playback, false, null);
    }


    private RateFilter(String inputPath, double factor, boolean playback, boolean saveToFile, String outputPath) throws IOException, UnsupportedFormatException {
        super(playback, saveToFile, outputPath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));
        rateProcessor = new RateProcessor(factor, true);

        // The dispatcher calls processors in the order they were added, so this one sees each
        // chunk before anything registered by the calls below.
        audioDispatcher.addAudioProcessor(rateProcessor);

        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();

        audioThread = new Thread(audioDispatcher);
    }


    public static RateFilter createFilter(String inputPath, double factor) throws IOException, UnsupportedFormatException {
        return createFilter(inputPath, factor, true, false, null);
    }


    public static RateFilter createFilter(String inputPath, double factor, boolean playback, boolean saveToFile, String outputPath) throws IOException, UnsupportedFormatException {
        return new RateFilter(inputPath, factor, playback, saveToFile, outputPath);
    }


    public void setFactor(double factor) {
        rateProcessor.setFactor(factor);
    }
}
