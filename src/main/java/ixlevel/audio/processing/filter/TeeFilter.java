/*
 * Builds a dispatcher over the input file with a TeeProcessor that is given the input's raw
 * format, adds playback only when the flag asks for it, and wraps the dispatcher in audioThread
 * without starting it. Unlike the other filters, it sets up no overshoot protection or file
 * output.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.TeeProcessor;

public class TeeFilter extends AudioFilter {

    private TeeFilter(String inputPath, boolean playback) throws IOException, UnsupportedFormatException {
        super(playback);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        TeeProcessor teeProcessor = new TeeProcessor(audioDispatcher.getInputRawAudioFormat());
        audioDispatcher.addAudioProcessor(teeProcessor);

        maybeEnablePlayback();

        audioThread = new Thread(audioDispatcher);
    }


    public static TeeFilter createFilter(String inputPath, boolean playback) throws IOException, UnsupportedFormatException {
        return new TeeFilter(inputPath, playback);
    }
}
