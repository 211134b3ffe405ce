package ixlevel.audio.source;

import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;

/**
 * A source of raw PCM bytes, read in stream order, as the AudioDispatcher consumes it.
 */
public interface RawAudioInput {

    /**
     * Told when the input learns that its format differs from the one getMediaFormat gave before.
     */
    interface Listener {
        void onAudioFormatChanged();
    }

    /**
     * @return the format of the bytes read, or null if the input can not be read.
     */
    AudioMediaFormat getMediaFormat() throws IOException;

    /**
     * Reads up to length bytes of PCM into buffer at offset.
     *
     * @return the number of bytes read, or -1 at the end of the stream.
     */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /**
     * Moves the read position to positionMillis from the start of the audio.
     *
     * @return the position reached, in bytes from the start of the PCM data.
     */
    int seekTo(long positionMillis) throws IOException;

    /**
     * Releases the input. Errors are only logged.
     */
    void close();

    void setListener(Listener listener);
}
