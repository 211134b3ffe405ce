/*
 * Runs each filter type on a 1 s 440 Hz tone or a 0.1 s burst. It checks the output WAV's length,
 * its frequency from zero crossings, echo levels from peaks in time windows, or the sample level.
 * run() writes the input, builds the filter through FilterUtils, starts it and waits on its audio
 * thread. It then checks that the filter finished at the same rate and reads the output back.
 */
package ixlevel.audio.processing.filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ixlevel.TestAudio;
import ixlevel.media.audiorecorder.FilterUtils;

import static ixlevel.media.audiorecorder.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each filter family saves a WAV from a test-made WAV through FilterUtils, as the background
 * processing service does, with the length and sound that its factors give.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterFamiliesTest {

    private static final int RATE = 44100;
    /**
     * 44100 samples peaking near 9830 (0.3 * 32767).
     */
    private static final short[] TONE = TestAudio.sine(440, 0.3, RATE, 1.0);

    @Test
    public void rateFilterShortensAndRaisesPitch() throws Exception {
        // The expected result is half the length and twice the frequency, 880 Hz.
        assertLengthAndFrequency(run(FILTER_RATE_HELIUM, TONE), 0.5, 880);
    }

    @Test
    public void pitchFilterKeepsLengthAndChangesFrequency() throws Exception {
        // 440 / 1.2 is about 366.7 Hz, over an unchanged length.
        assertLengthAndFrequency(run(FILTER_PITCH_LOW, TONE), 1.0, 440 / 1.2);
    }

    @Test
    public void echoFilterKeepsLengthAndAddsDelayedSound() throws Exception {
        short[] out = run(FILTER_ECHO_CAVE, burst());
        // The echo output must keep exactly 44100 samples.
        assertEquals(RATE, out.length);
        // the 0.1 s burst comes back 0.2 s later at half its level, where the input is silent
        assertEquals(0.5, peak(out, 0.2, 0.3) / peak(out, 0, 0.1), 0.05);
        assertEquals(0.25, peak(out, 0.4, 0.5) / peak(out, 0, 0.1), 0.05);
    }

    @Test
    public void pitchEchoFilterChangesFrequencyAndAddsDelayedSound() throws Exception {
        assertLengthAndFrequency(run(FILTER_PITCH_ECHO_DESTINY, TONE), 1.0, 440 / 1.2);
        short[] out = run(FILTER_PITCH_ECHO_DESTINY, burst());
        // Here the length may drift by 3 % of the rate, 1323 samples.
        assertEquals(RATE, out.length, RATE * 0.03);
        // Sound at 0.25 to 0.3 s, where the input is silent, must reach 30 % of the peak inside
        // the burst.
        assertTrue(peak(out, 0.25, 0.3) > 0.3 * peak(out, 0.02, 0.08));
    }

    @Test
    public void timeFiltersChangeLengthAndKeepFrequency() throws Exception {
        // Slow stretches 1 s to about 1.43 s and fast shrinks it to about 0.67 s, both keeping 440
        // Hz.
        assertLengthAndFrequency(run(FILTER_TIME_SLOW, TONE), 1 / 0.7, 440);
        assertLengthAndFrequency(run(FILTER_TIME_FAST, TONE), 1 / 1.5, 440);
    }

    @Test
    public void loudFilterDoublesTheLevel() throws Exception {
        short[] out = run(FILTER_GAME_LOUD, TONE);
        // 0.3 doubled is 0.6 of full scale, so nothing clips; every 97th sample must be twice the
        // input within 2 for rounding.
        assertEquals(TONE.length, out.length);
        for (int i = 0; i < TONE.length; i += 97) {
            assertEquals(2 * TONE[i], out[i], 2);
        }
    }

    /** Runs the filter as AudioBackgroundProcessingService does, to the end of its thread. */
    private static short[] run(int type, short[] input) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File in = TestAudio.writeWav(new File(dir, "in.wav"), input, RATE);
        File out = new File(dir, "out" + type + ".wav");
        // The output name carries the type, so each filter writes its own file.
        AudioFilter filter = FilterUtils.createAudioFilter(in.getPath(), out.getPath(), type);
        filter.start();
        // Waits at most 10 s; isStopped() then shows that the filter finished rather than the wait
        // timing out.
        filter.audioThread.join(10000);
        assertTrue(filter.isStopped());
        // Every filter must keep the 44100 Hz rate in the header.
        assertEquals(RATE, TestAudio.sampleRate(out));
        return TestAudio.readWav(out);
    }

    /** 0.1 s of tone, then silence, 1 s in all. */
    private static short[] burst() {
        short[] samples = new short[RATE];
        // RATE / 10 is 4410 samples, 0.1 s; the rest stays zero.
        System.arraycopy(TONE, 0, samples, 0, RATE / 10);
        return samples;
    }

    private static void assertLengthAndFrequency(short[] out, double lengthFactor, double frequency) {
        // The length tolerance is 2 % of 44100, 882 samples.
        assertEquals(TONE.length * lengthFactor, out.length, TONE.length * 0.02);
        // zero crossings over the middle half, two a period
        int from = out.length / 4, to = 3 * out.length / 4, crossings = 0;
        for (int i = from + 1; i < to; i++) {
            // Zero counts as non-negative, so a crossing is any change between negative and
            // non-negative.
            if ((out[i - 1] < 0) != (out[i] < 0)) {
                crossings++;
            }
        }
        // The frequency tolerance is 3 %, about 13 Hz at 440.
        assertEquals(frequency, crossings / 2.0 / ((to - from) / (double) RATE), frequency * 0.03);
    }

    private static double peak(short[] samples, double fromSecond, double toSecond) {
        int peak = 0;
        // Seconds map to sample indices: 0.2 to 0.3 s covers about samples 8820 to 13230, end
        // excluded.
        for (int i = (int) (fromSecond * RATE); i < toSecond * RATE; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }
}
