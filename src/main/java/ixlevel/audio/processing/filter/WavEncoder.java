/*
 * Re-encodes an input file as PCM WAV: playback is off and saving is on, the dispatcher reads the
 * input, and the save step is asked for the WAV encoding after overshoot protection. The
 * dispatcher's thread is created here but not started.
 */
package ixlevel.audio.processing.filter;

import static ixlevel.audio.processing.C.EncodingFormats.ENCODING_PCM_WAV;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;

public class WavEncoder extends AudioFilter {

    private WavEncoder(String inputPath, String outputPath) throws IOException, UnsupportedFormatException {
        super(false, true, outputPath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        enableOvershootProtection();
        maybeEnableSaveToFile(ENCODING_PCM_WAV);

        audioThread = new Thread(audioDispatcher);
    }


    public static WavEncoder createFilter(String inputPath, String outputPath) throws IOException, UnsupportedFormatException {
        return new WavEncoder(inputPath, outputPath);
    }
}
