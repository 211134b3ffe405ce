/*
 * Converts an input file into an output file in a chosen encoding, with no playback. The
 * constructor decodes the input into an AudioDispatcher, adds overshoot protection and then the
 * writer picked by format, and builds the thread that start() runs.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;

public class AudioEncoder extends AudioFilter {
    private AudioEncoder(String inputFilePath, String outputFilePath, int format) throws IOException, UnsupportedFormatException {
        // Playback is off and saving is on, so maybeEnableSaveToFile below always adds a writer.
        super(false, true, outputFilePath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        enableOvershootProtection();
        maybeEnableSaveToFile(format);
        audioThread = new Thread(audioDispatcher);
    }

    public static AudioEncoder createFilter(String inputFilePath, String outputFilePath, int format) throws IOException, UnsupportedFormatException {
        return new AudioEncoder(inputFilePath, outputFilePath, format);
    }
}
