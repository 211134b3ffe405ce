/*
 * Merges two TestAudio WAV files, of 2205 and 1102 samples at 22050 Hz, into a target that already
 * holds other bytes. The result must match, byte for byte, a WAV written from the joined samples.
 */
package ixlevel.audio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import ixlevel.TestAudio;

import static org.junit.Assert.assertArrayEquals;

/** Merging two WAV files: one WAV file with both payloads under one header. */
@RunWith(RobolectricTestRunner.class)
public class WaveMergerTest {

    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void mergesTwoWavFilesIntoOneReplacingTheTarget() throws Exception {
        short[] a = TestAudio.sine(440, 0.5, 22050, 0.1);
        short[] b = TestAudio.sine(880, 0.5, 22050, 0.05);
        short[] ab = new short[a.length + b.length];
        System.arraycopy(a, 0, ab, 0, a.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        File merged = new File(dir, "merged.wav");
        // A target with older content shows that merge() replaces the file rather than appending
        // to it.
        Files.write(merged.toPath(), "an older file".getBytes());

        new WaveMerger(TestAudio.writeWav(new File(dir, "a.wav"), a, 22050).getPath(),
                TestAudio.writeWav(new File(dir, "b.wav"), b, 22050).getPath(), merged.getPath()).merge();

        // Equal bytes mean the header holds the summed sizes: 3307 samples, 6614 data bytes.
        assertArrayEquals(Files.readAllBytes(TestAudio.writeWav(new File(dir, "ab.wav"), ab, 22050).toPath()),
                Files.readAllBytes(merged.toPath()));
    }
}
