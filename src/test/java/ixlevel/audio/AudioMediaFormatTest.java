/*
 * Checks AudioMediaFormat's WAV header parser on byte arrays built from a TestAudio file. It
 * covers the fields of a plain file, the header size and payload when extra chunks sit before and
 * after the data chunk, and a null result for anything that is no 16-bit PCM WAV. Malformed inputs
 * come from small helpers that copy, cut, join or overwrite header bytes. One case also reads a
 * file through RawAudioFileInput, and one goes through FilterUtils, which throws
 * UnsupportedFormatException for a non-WAV input.
 */
package ixlevel.audio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import ixlevel.TestAudio;
import ixlevel.audio.source.RandomAccessFileInputStream;
import ixlevel.audio.source.RawAudioFileInput;
import ixlevel.media.audiorecorder.Constants;
import ixlevel.media.audiorecorder.FilterUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** WAV header parsing, which every filter and conversion of a WAV file starts with. */
@RunWith(RobolectricTestRunner.class)
public class AudioMediaFormatTest {

    /**
     * 22050 Hz for 0.1 s is 2205 samples, a 4410-byte payload.
     */
    private static final short[] SAMPLES = TestAudio.sine(440, 0.5, 22050, 0.1);
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void readsTheHeaderAndSkipsOtherChunks() throws Exception {
        // wav() rewrites in.wav and returns a fresh array on every call, so a helper's in-place
        // edit never carries into the next case.
        byte[] wav = wav();
        AudioMediaFormat plain = parse(wav);
        assertEquals(22050, plain.sampleRate);
        assertEquals(1, plain.numberOfChannels);
        assertEquals(16, plain.bitsPerSample);
        assertEquals(44, plain.headerSize);
        assertEquals(SAMPLES.length * 2, plain.payloadSizeInBytes);

        // a LIST chunk before "data" and one after it: the payload is found and read alone
        byte[] listed = concat(slice(wav, 0, 36), chunk("LIST", 10), slice(wav, 36, wav.length), chunk("id3 ", 6));
        // The LIST chunk is 8 header bytes plus 10, so the payload starts at 44 + 18 = 62; the id3
        // chunk after the data does not count. Bytes 0 to 36 are the RIFF header and fmt chunk,
        // and bytes from 36 on are the data chunk.
        assertEquals(62, parse(listed).headerSize);
        File file = new File(dir, "listed.wav");
        Files.write(file.toPath(), listed);
        RawAudioFileInput input = new RawAudioFileInput(new RandomAccessFileInputStream(file.getPath()));
        // The buffer holds the whole file, so reading past the payload into the id3 chunk would
        // show as extra bytes.
        byte[] payload = new byte[listed.length];
        int read = 0;
        // Reads until read() returns 0 or -1, each call filling on from the bytes already read.
        for (int n; (n = input.read(payload, read, payload.length - read)) > 0; ) {
            read += n;
        }
        // Only the 4410 payload bytes must come back, in order.
        assertArrayEquals(slice(wav, 44, wav.length), slice(payload, 0, read));
    }

    @Test
    public void refusesWhatIsNoPcmWav() throws Exception {
        // The 32-byte text is shorter than a 44-byte header.
        assertNull(parse("just some text, not audio at all".getBytes()));
        // Each case edits one field of a fresh copy: the RIFF type at 8, the format code at 20,
        // the channels at 22, the bits at 34; the last case keeps 36 bytes and so has no data
        // chunk.
        assertNull(parse(set(wav(), 8, "AVI ")));            // another RIFF type
        assertNull(parse(setShort(wav(), 20, 3)));           // float samples
        assertNull(parse(setShort(wav(), 22, 6)));           // 5.1 channels
        assertNull(parse(setShort(wav(), 34, 24)));          // 24-bit
        assertNull(parse(slice(wav(), 0, 36)));              // no data chunk
        // the background service gets this as an unsupported input
        File text = new File(dir, "text.wav");
        Files.write(text.toPath(), "just some text, not audio at all".getBytes());
        // Given the same text as a file, createAudioFilter() throws rather than return a filter.
        assertThrows(UnsupportedFormatException.class, () -> FilterUtils.createAudioFilter(text.getPath(),
                new File(dir, "out.wav").getPath(), Constants.FILTER_GAME_LOUD));
    }

    /**
     * Returns null for input the parser refuses, as the cases below rely on.
     */
    private static AudioMediaFormat parse(byte[] bytes) throws IOException {
        return AudioMediaFormat.WavAudioMediaFormat.extractAudioMediaFormat(new ByteArrayInputStream(bytes));
    }

    private byte[] wav() throws IOException {
        return Files.readAllBytes(TestAudio.writeWav(new File(dir, "in.wav"), SAMPLES, 22050).toPath());
    }

    /**
     * An 8-byte header of the id and its little-endian size, then size zero bytes: chunk("LIST",
     * 10) is 18 bytes.
     */
    private static byte[] chunk(String id, int size) {
        return ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes()).putInt(size).array();
    }

    /**
     * Overwrites exactly four bytes in place and returns the same array; the word must be four
     * bytes long.
     */
    private static byte[] set(byte[] bytes, int at, String word) {
        System.arraycopy(word.getBytes(), 0, bytes, at, 4);
        return bytes;
    }

    /**
     * Writes a little-endian short into the array itself through the wrapping buffer.
     */
    private static byte[] setShort(byte[] bytes, int at, int value) {
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putShort(at, (short) value);
        return bytes;
    }

    private static byte[] slice(byte[] bytes, int from, int to) {
        return java.util.Arrays.copyOfRange(bytes, from, to);
    }

    /**
     * Joins the parts in argument order.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
