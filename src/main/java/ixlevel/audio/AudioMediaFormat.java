/*
 * Parses the header of a RIFF/WAVE stream into an immutable description of its PCM payload: sample
 * rate, channel count, bit depth, byte order, signedness, payload offset and payload size. The
 * static entry point hands off to the WAV parser. That parser reads the 12-byte RIFF header, then
 * walks the subchunks, feeding the fmt subchunk's fields into a mutable Builder. It returns a
 * result as soon as it reaches the data subchunk header. Each rejection, whether a wrong form
 * type, an unsupported PCM setting or end of stream before a data subchunk, yields null, while I/O
 * errors from the stream propagate as IOException.
 */
package ixlevel.audio;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import ixlevel.utils.log.L;

public class AudioMediaFormat {

    /**
     * Mutable accumulator for parsed fields; every numeric field starts at UNKNOWN (-1) so an
     * unparsed value stays recognisable, and build() copies the current values into an immutable
     * AudioMediaFormat.
     */
    public static class Builder {
        public long durationMillis = UNKNOWN;
        public int headerSize = UNKNOWN;
        public int payloadSizeInBytes = UNKNOWN;
        public int sampleRate = UNKNOWN;
        public short numberOfChannels = UNKNOWN;
        public short bitsPerSample = UNKNOWN;
        public boolean bigEndian;
        public boolean signed;

        public AudioMediaFormat build() {
            return new AudioMediaFormat(durationMillis, headerSize, payloadSizeInBytes, sampleRate, numberOfChannels, bitsPerSample,
                    bigEndian, signed);
        }
    }

    public static class WavAudioMediaFormat extends AudioMediaFormat {

        /**
         * Subchunk IDs are compared after upper-casing, so these constants are upper-case: a
         * file's "fmt " and "data" become "FMT " and "DATA".
         */
        private static final String TYPE = "WAVE";
        private static final String FMT_SUBCHUNK_ID = "FMT ";
        private static final String DATA_SUBCHUNK_ID = "DATA";
        /**
         * Byte length of the PCM fmt fields parsed here: format 2, channels 2, sample rate 4, byte
         * rate 4, block align 2, bits per sample 2.
         */
        private static final int FMT_PAYLOAD_SIZE = 16;

        public WavAudioMediaFormat(long durationMillis, int headerSize, int payloadSizeInBytes, int sampleRate, short numberOfChannels,
                short bitsPerSample) {
            // WAV samples are always little-endian, and 8-bit WAV PCM is stored unsigned, so only
            // the 16-bit case is marked signed.
            super(durationMillis, headerSize, payloadSizeInBytes, sampleRate, numberOfChannels, bitsPerSample, false, bitsPerSample != 8);
        }

        /**
         * Reads at most the first 16 bytes of a subchunk payload and skips the rest, so extension
         * bytes are consumed without being parsed; a size of 18 reads 16 bytes and skips 2,
         * leaving the stream at the next subchunk header.
         */
        private static ByteBuffer createSubchunkByteBuffer(InputStream in, int subchunkSize) throws IOException {
            byte[] fmtPayloadBytes = new byte[Math.min(subchunkSize, FMT_PAYLOAD_SIZE)];
            in.read(fmtPayloadBytes);
            in.skip(subchunkSize - fmtPayloadBytes.length);
            return ByteBuffer.wrap(fmtPayloadBytes);
        }

        public static WavAudioMediaFormat extractAudioMediaFormat(InputStream in) throws IOException {
            final AudioMediaFormat.Builder builder = new AudioMediaFormat.Builder();
            final byte TWO_WORD_BYTES[] = new byte[8];
            byte WORD_BYTES[] = new byte[4];
            ByteBuffer BYTEBUF;

            // Offset of the stream position from the file start; it begins at 12 for the RIFF ID,
            // size and type already consumed, and on reaching the data subchunk it equals the
            // payload start.
            int searchOffset = 12;
            int subchunkSize = UNKNOWN;

            /* Skip ChunkID (4), read ChunkSize (4), read format (4) */
            in.skip(4);
            // The first 4 bytes hold the RIFF chunk size, which getInt discards; the next 4 hold
            // the form type.
            in.read(TWO_WORD_BYTES, 0, 8);
            BYTEBUF = ByteBuffer.wrap(TWO_WORD_BYTES);
            BYTEBUF.getInt();
            String type = readNextWord(BYTEBUF, WORD_BYTES);

            if (TextUtils.equals(type.toUpperCase(Locale.getDefault()), TYPE)) {
                /* Read Subchunks */
                while (in.read(TWO_WORD_BYTES, 0, 8) != -1) {
                    // The buffer wraps TWO_WORD_BYTES, so rewinding it re-reads the 8 bytes just
                    // filled: a 4-byte ID, then a size.
                    BYTEBUF.position(0);
                    String subchunkId = readNextWord(BYTEBUF, WORD_BYTES);
                    // Sizes are little-endian but ByteBuffer reads big-endian, hence the reversal:
                    // bytes 10 00 00 00 read as 0x10000000 and reverse to 16.
                    subchunkSize = Integer.reverseBytes(BYTEBUF.getInt());
                    searchOffset += 8;
                    if (TextUtils.equals(subchunkId.toUpperCase(Locale.getDefault()), FMT_SUBCHUNK_ID)) {
                        searchOffset += subchunkSize;
                        // A smaller fmt payload cannot hold all six PCM fields read below.
                        if (subchunkSize < FMT_PAYLOAD_SIZE) {
                            L.d(WavAudioMediaFormat.class, "invalid fmt subchunk size: " + subchunkSize);
                            return null;
                        }
                        if (processFmtSubchunk(builder, createSubchunkByteBuffer(in, subchunkSize)) == null) {
                            return null;
                        }
                    } else if (TextUtils.equals(subchunkId.toUpperCase(Locale.getDefault()), DATA_SUBCHUNK_ID)) {
                        L.d(AudioMediaFormat.class, "playload size: " + subchunkSize + ":" + builder.sampleRate + ":"
                                + builder.numberOfChannels + ":" + builder.bitsPerSample);
                        // Returns at the data subchunk header without reading any payload;
                        // headerSize is the payload offset, which for a canonical file is 12 + 8 +
                        // 16 + 8 = 44. If no fmt subchunk came first, the format fields are still
                        // UNKNOWN.
                        return new WavAudioMediaFormat(UNKNOWN, searchOffset, subchunkSize, builder.sampleRate,
                                builder.numberOfChannels, builder.bitsPerSample);
                    } else {
                        // Any other subchunk is skipped whole, and its size still counts toward
                        // the offset, with the pad byte that follows an odd-sized subchunk.
                        subchunkSize += subchunkSize & 1;
                        in.skip(subchunkSize);
                        searchOffset += subchunkSize;
                    }
                }
            } else {
                L.d(WavAudioMediaFormat.class, "invalid type: " + type);
            }

            // Reached when the type is not WAVE or the stream ends before a data subchunk header.
            return null;
        }

        /**
         * Stores each fmt field into the builder in file order, returning the builder on success
         * or null at the first unsupported value, in which case the builder may hold partly set
         * fields.
         */
        private static AudioMediaFormat.Builder processFmtSubchunk(final AudioMediaFormat.Builder builder, ByteBuffer fmtPayloadBuffer) {

                /* Read audio format (ensure the value is 1) */
            short audioFormat = Short.reverseBytes(fmtPayloadBuffer.getShort());
            // Only format code 1, uncompressed PCM, is accepted.
            if (audioFormat != 1) {
                L.d(WavAudioMediaFormat.class, "invalid audio format (expect 1): " + audioFormat);
                return null;
            }

                /* Read number of channels (ensure the value is 1 for mono or 2 for stereo) */
            builder.numberOfChannels = Short.reverseBytes(fmtPayloadBuffer.getShort());
            if (builder.numberOfChannels != 1 && builder.numberOfChannels != 2) {
                L.d(WavAudioMediaFormat.class, "invalid number of audio channels (expect 1 or 2): " + builder.numberOfChannels);
                return null;
            }

                /* Read sample rate */
            builder.sampleRate = Integer.reverseBytes(fmtPayloadBuffer.getInt());

                /* Skip byte rate (4) and block align (2) */
            fmtPayloadBuffer.getInt();
            // Byte rate and block align are read only to advance the buffer to bits per sample.
            fmtPayloadBuffer.getShort();

                /* Read bits per sample (must be 8 or 16 for 8/16 bit depth PCM) */
            builder.bitsPerSample = Short.reverseBytes(fmtPayloadBuffer.getShort());
            if (builder.bitsPerSample != 8 && builder.bitsPerSample != 16) {
                L.d(WavAudioMediaFormat.class, "invalid bits per sample (expect 8 or 16): " + builder.bitsPerSample);
                return null;
            }

            return builder;
        }

        /**
         * Fills dst from the buffer's current position, advancing it by dst.length, and decodes
         * the bytes with the platform default charset.
         */
        private static String readNextWord(ByteBuffer buffer, byte dst[]) {
            buffer.get(dst);
            return new String(dst);
        }
    }

    /**
     * Marks a value that was not parsed; being a compile-time constant, it also fits the short
     * fields.
     */
    public static final int UNKNOWN = -1;

    public final long durationMillis;
    /**
     * Offset in bytes from the stream start to the first payload byte.
     */
    public final int headerSize;
    public final int payloadSizeInBytes;
    public final int sampleRate;
    public final short numberOfChannels;
    public final short bitsPerSample;

    public final boolean bigEndian;
    public final boolean signed;

    AudioMediaFormat(long durationMillis, int headerSize, int payloadSizeInBytes, int sampleRate,
                      short numberOfChannels, short bitsPerSample, boolean bigEndian, boolean signed) {
        this.durationMillis = durationMillis;
        this.headerSize = headerSize;
        this.payloadSizeInBytes = payloadSizeInBytes;
        this.sampleRate = sampleRate;
        this.numberOfChannels = numberOfChannels;
        this.bitsPerSample = bitsPerSample;
        this.bigEndian = bigEndian;
        this.signed = signed;
    }

    /**
     * Only WAV parsing is available; returns null when the stream is not a usable PCM WAV.
     */
    public static AudioMediaFormat extractAudioMediaFormat(InputStream in) throws IOException {
        return WavAudioMediaFormat.extractAudioMediaFormat(in);
    }
}
