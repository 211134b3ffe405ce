package ixlevel.audio.processing.filter;

import java.io.IOException;
import java.util.ArrayList;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;

/**
 * Plays or saves several files through one dispatcher built from filePaths, and no effect
 * processor is added. The short createFilter plays back without saving.
 */
public class MergeFilter extends AudioFilter {
    private MergeFilter(ArrayList filePaths, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
        this(filePaths, playbackEnabled, false, null);
    }

    private MergeFilter(ArrayList filePaths, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath) throws IOException,
            UnsupportedFormatException {
        super(playbackEnabled, saveToFileEnabled, outputFilePath);
        // filePaths is a raw ArrayList handed unchanged to fromFilePathList. Its element type is
        // not checked here.
        audioDispatcher = AudioDispatcher.fromFilePathList(filePaths);
        enableOvershootProtection();
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        audioThread = new Thread(audioDispatcher);
    }

    public static MergeFilter createFilter(ArrayList filePaths) throws IOException, UnsupportedFormatException {
        return createFilter(filePaths, true, false, null);
    }

    public static MergeFilter createFilter(ArrayList filePaths, boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath) throws IOException,
            UnsupportedFormatException {
        MergeFilter mergeFilter;
        mergeFilter = new MergeFilter(filePaths, playbackEnabled, saveToFileEnabled, outputFilePath);
        return mergeFilter;
    }
}
