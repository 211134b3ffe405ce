package ixlevel.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import ixlevel.utils.log.L;
import ixlevel.utils.resource.StreamUtils;

/**
 * Reads the header of a PCM WAV file at fixed offsets, then exposes the rest of the file as the
 * payload stream.
 */
public class WaveReader {

    private WaveHeader header;

    private InputStream waveInputStream;

    /**
     * If the file does not exist, header and stream both stay null.
     * If its header can't be read, the header is null.
     */
    public WaveReader(String waveFileName) {
        File wavFile = new File(waveFileName);

        if (!wavFile.exists()) {
            L.d(this, "wave file not exist!!!");
            return;
        }

        try {

            waveInputStream = new FileInputStream(wavFile);

            // No subchunk search is done. The fmt fields are assumed to sit directly after the
            // 12-byte RIFF header.
            header = new WaveHeader();
            byte WORD_BYTES[] = new byte[4];

            /* Skip ChunkID (4), read ChunkSize (4) */
            waveInputStream.skip(4);
            waveInputStream.read(WORD_BYTES, 0, 4);
            // Values are little-endian on disk, but ByteBuffer reads big-endian, so the bytes are
            // swapped.
            header.mChunkSize = Integer.reverseBytes(ByteBuffer.wrap(WORD_BYTES).getInt());

            /* Skip format (4) and subchunk id (4) */
            waveInputStream.skip(8);

            /* Skip sub-chunk size (4) */
            waveInputStream.skip(4);

            /* Skip audio format (2) and number of channels (2) */
            waveInputStream.skip(4);

            /* Read sample rate */
            waveInputStream.read(WORD_BYTES, 0, 4);
            header.mSampleRate = Integer.reverseBytes(ByteBuffer.wrap(WORD_BYTES).getInt());

            /* Read byte rate */
            waveInputStream.read(WORD_BYTES, 0, 4);
            header.mByteRate = Integer.reverseBytes(ByteBuffer.wrap(WORD_BYTES).getInt());

            /* Read block align */
            byte HALF_WORD_BYTES[] = new byte[2];
            waveInputStream.read(HALF_WORD_BYTES, 0, 2);
            header.mBlockAlign = Short.reverseBytes(ByteBuffer.wrap(HALF_WORD_BYTES).getShort());

            /* Read bits per sample */
            waveInputStream.read(HALF_WORD_BYTES, 0, 2);
            header.mBitsPerSample = Short.reverseBytes(ByteBuffer.wrap(HALF_WORD_BYTES).getShort());

            /* Expect data subchunk ID */
            waveInputStream.skip(4);

            /* Read subchunk 2 size */
            waveInputStream.read(WORD_BYTES, 0, 4);
            header.mSubChunk2Size = Integer.reverseBytes(ByteBuffer.wrap(WORD_BYTES).getInt());
            /* Payload follows the 44-byte RIFF and fmt header */
            header.mPayloadLength = (int) (wavFile.length() - 44);

            // A mismatch is only logged, and both values are kept. For example, a 1044-byte file
            // gives a payload length of 1000.
            if (header.mSubChunk2Size != header.mPayloadLength) {
                L.e(this, "size mismatch in wave file");
            }

            L.d(this, header.toString());
        } catch (IOException e) {
            e.printStackTrace();
            header = null;
        }
    }

    public void close() {
        StreamUtils.closeQuietly(waveInputStream);
    }

    public WaveHeader getHeader() {
        return header;
    }

    /**
     * Returns the number of bytes read, or -1 at end of stream or after an IOException. Reading
     * continues from where the header ended.
     */
    public int getPayload(byte[] data, int offset, int size) {
        int nb = -1;

        try {
            nb = waveInputStream.read(data, offset, size);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return nb;
    }

}
