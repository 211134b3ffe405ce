/*
 * Plays an input from an AssetFileDescriptor or a file path, with no other processing and no
 * saving. Each constructor builds the dispatcher for its source, adds only the playback stage and
 * creates the thread. Unlike the other filters, it adds no overshoot protection.
 */
package ixlevel.audio.processing.filter;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;

public class PlaybackFilter extends AudioFilter {
    private PlaybackFilter(AssetFileDescriptor assetFileDescriptor) throws IOException, UnsupportedFormatException {
        // Playback is on and saving is off, so isPreview() is true and maybeEnablePlayback always
        // adds its stage.
        super(true, false, null);

        audioDispatcher = AudioDispatcher.fromAssetFileDescriptor(assetFileDescriptor);
        maybeEnablePlayback();
        audioThread = new Thread(audioDispatcher);
    }

    private PlaybackFilter(String inputFilePath) throws IOException, UnsupportedFormatException {
        super(true, false, null);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputFilePath));
        maybeEnablePlayback();
        audioThread = new Thread(audioDispatcher);
    }

    public static PlaybackFilter createFilter(AssetFileDescriptor assetFileDescriptor) throws IOException, UnsupportedFormatException {
        return new PlaybackFilter(assetFileDescriptor);
    }

    public static PlaybackFilter createFilter(String inputFilePath) throws IOException, UnsupportedFormatException {

        return new PlaybackFilter(inputFilePath);
    }
}
