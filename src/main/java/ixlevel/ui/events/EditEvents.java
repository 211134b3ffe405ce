/*
 * Carries the request to start editing one audio file, with its path, an integer source code and
 * whether playback starts right away.
 */
package ixlevel.ui.events;

public class EditEvents {
    public static class StartEdit {
        public final String audioFilePath;
        public final int source;
        public final boolean autoStartPlayback;

        public StartEdit(final String audioFilePath, final int source, final boolean autoStartPlayback) {
            this.audioFilePath = audioFilePath;
            this.source = source;
            this.autoStartPlayback = autoStartPlayback;
        }
    }
}
