/*
 * Builds one dispatcher from a list of file paths, then adds overshoot protection, optional
 * playback and an optional WAV writer. No per-file processing is added, and MergeFilter offers no
 * setters.
 */
package ixlevel.audio.processing.filter;

import java.io.IOException;
import java.util.ArrayList;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;

public class MergeFilter extends AudioFilter {
    private MergeFilter(ArrayList<String> filePaths, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
        this(filePaths, playbackEnabled, false, null);
    }

    private MergeFilter(ArrayList<String> filePaths, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath) throws IOException,
            UnsupportedFormatException {
        super(playbackEnabled, saveToFileEnabled, outputFilePath);
        // AudioDispatcher.fromFilePathList decides how the list is read, including its order and
        // an empty list.
        audioDispatcher = AudioDispatcher.fromFilePathList(filePaths);
        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        audioThread = new Thread(audioDispatcher);
    }

    /**
     * Preview form: playback on, no saving.
     */
    public static MergeFilter createFilter(ArrayList<String> filePaths) throws IOException, UnsupportedFormatException {
        return createFilter(filePaths, true, false, null);
    }

    public static MergeFilter createFilter(ArrayList<String> filePaths, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath) throws IOException,
            UnsupportedFormatException {
        return new MergeFilter(filePaths, playbackEnabled, saveToFileEnabled, outputFilePath);
    }
}
