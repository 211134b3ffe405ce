package ixlevel.audio.source;

import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;

/**
 * Reads the PCM payload of a WAV file. The header is parsed on the first getMediaFormat or read,
 * and reading stops at the end of the data subchunk, so chunks that follow it are not taken for
 * audio.
 */
public class RawAudioFileInput implements RawAudioInput {

    private final RandomAccessFileInputStream inputStream;
    private AudioMediaFormat mediaFormat;
    private long remainingBytes;

    public RawAudioFileInput(RandomAccessFileInputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Leaves the stream at the first payload byte. Returns null when the file is not a PCM WAV
     * file.
     */
    @Override
    public AudioMediaFormat getMediaFormat() throws IOException {
        if (mediaFormat == null) {
            mediaFormat = AudioMediaFormat.WavAudioMediaFormat.extractAudioMediaFormat(inputStream);
            if (mediaFormat != null) {
                remainingBytes = mediaFormat.payloadSizeInBytes;
            }
        }
        return mediaFormat;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (getMediaFormat() == null || remainingBytes <= 0) {
            return -1;
        }
        final int count = inputStream.read(buffer, offset, (int) Math.min(length, remainingBytes));
        if (count > 0) {
            remainingBytes -= count;
        }
        return count;
    }

    /**
     * Lands on a whole frame, never past the end of the payload. Example: 1500 ms of 16-bit mono
     * at 44100 Hz is byte 132300 of the payload.
     */
    @Override
    public int seekTo(long positionMillis) throws IOException {
        final int frameSize = mediaFormat.numberOfChannels * mediaFormat.bitsPerSample / 8;
        final long lastFrame = mediaFormat.payloadSizeInBytes / frameSize;
        final long position = Math.min(positionMillis * mediaFormat.sampleRate / 1000, lastFrame) * frameSize;
        inputStream.seek(mediaFormat.headerSize + position);
        remainingBytes = mediaFormat.payloadSizeInBytes - position;
        return (int) position;
    }

    @Override
    public void close() {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A WAV file's format is fixed by its header, so the listener is never called.
     */
    @Override
    public void setListener(Listener listener) {
    }
}
