/*
 * Helpers that build and parse 16-bit mono PCM WAV files, and one that stands in for the
 * microphone. sine() makes samples, and writeWav() lays them under a canonical 44-byte
 * little-endian header. readWav() and sampleRate() read such files back by fixed offsets and a
 * chunk walk, so readWav() returns the samples given to writeWav(). silentMicrophone() installs a
 * Robolectric AudioRecord source for code that records.
 */
package ixlevel;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** 16-bit mono PCM WAV files that the tests make and read back, and a microphone. */
public final class TestAudio {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private TestAudio() {
    }

    /** A sine of the given frequency and amplitude (0..1), seconds long. */
    public static short[] sine(double frequency, double amplitude, int sampleRate, double seconds) {
        // The length truncates toward zero: 22050 Hz for 0.1 s gives 2205 samples.
        short[] samples = new short[(int) (sampleRate * seconds)];
        for (int i = 0; i < samples.length; i++) {
            // Amplitude scales Short.MAX_VALUE, so 0.5 peaks near 16383; amplitudes above 1 leave
            // the short range.
            samples[i] = (short) (amplitude * Short.MAX_VALUE * Math.sin(2 * Math.PI * frequency * i / sampleRate));
        }
        return samples;
    }

    /** Feeds Robolectric's AudioRecord silence at about the pace of a real microphone. */
    public static void silentMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // The 10 ms sleep per read paces the recording loop instead of letting it
                    // spin.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code on the reading thread can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
                // Reports the whole request as read without writing into audioData, so the caller
                // gets its buffer as it was, which is zeros for a new array.
                return sizeInBytes;
            }
        });
    }

    public static File writeWav(File file, short[] samples, int sampleRate) throws IOException {
        // 44 header bytes plus 2 bytes per sample; every field is little-endian as WAV requires.
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: for 2205 samples, 4410 data bytes
        // give 4446, in a 4454-byte file.
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVE".getBytes());
        // A 16-byte fmt chunk: format 1 (PCM), 1 channel, the rate, a byte rate of rate * 2 for
        // one 16-bit channel, block align 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) {
            b.putShort(s);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** The samples of a WAV file's data chunk; fails on a file that is no 16-bit mono WAV. */
    public static short[] readWav(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Compares the four-byte tags at offsets 0 and 8 as little-endian ints.
        if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            throw new IOException("not a RIFF/WAVE file: " + file);
        }
        // Offsets 22 (channels) and 34 (bits per sample) hold only when the fmt chunk starts at
        // 12, as writeWav() puts it; the format code at 20 is not checked.
        if (b.getShort(22) != 1 || b.getShort(34) != 16) {
            throw new IOException("not 16-bit mono: " + file);
        }
        int pos = 12;
        // Walks chunks from offset 12, each step skipping an 8-byte id and size header plus the
        // body; without a data chunk getInt() runs past the end and throws
        // IndexOutOfBoundsException.
        while (b.getInt(pos) != 0x61746164) { // "data"
            pos += 8 + b.getInt(pos + 4);
        }
        int size = b.getInt(pos + 4);
        short[] samples = new short[size / 2];
        b.position(pos + 8);
        // The short view starts at the buffer's position and keeps its little-endian order; if
        // fewer bytes follow than the size field claims, get() throws BufferUnderflowException.
        b.asShortBuffer().get(samples);
        return samples;
    }

    public static int sampleRate(File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            // Reads the rate field at offset 24 of a canonical header without checking the file;
            // readInt() is big-endian, hence reverseBytes.
            f.seek(24);
            return Integer.reverseBytes(f.readInt());
        }
    }
}
