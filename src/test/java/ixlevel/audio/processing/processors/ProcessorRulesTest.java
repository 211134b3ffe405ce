package ixlevel.audio.processing.processors;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import ixlevel.TestAudio;
import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules the filters' processors and their dispatcher keep, on chunks and files the test makes:
 * overlapped chunks, a released track, a format change, lists of files and seeks.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessorRulesTest {

    private static final int RATE = 8000;
    private static final AudioMediaFormat MONO_16 = new AudioMediaFormat.WavAudioMediaFormat(-1, 44, -1, RATE, (short) 1, (short) 16);
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** The background is mixed into the samples after the overlap, from its own first sample on. */
    @Test
    public void mixAddsTheBackgroundAfterTheOverlap() throws Exception {
        String background = new File(dir, "background.m4a").getPath();
        ByteBuffer pcm = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            pcm.putShort((short) 16384);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(background), MediaFormat.createAudioFormat("audio/raw", RATE, 1), pcm.array());
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        AudioChunk chunk = chunk(8);
        chunk.audioSampleOverlap = 2;
        new MixProcessor(background, (short) 16, true, false).process(chunk);
        assertEquals("[0.0, 0.0, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05]", Arrays.toString(round(chunk.audioSamples)));
    }

    /**
     * Playback plays only a chunk's valid samples, and takes chunks without playing them once its
     * track is released.
     */
    @Test
    public void playbackPlaysTheValidSamplesWhileItHasATrack() {
        List<Integer> writes = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> writes.add(data.length);
        ShadowAudioTrack.addAudioDataListener(speaker);
        PlaybackProcessor playback = new PlaybackProcessor(MONO_16);
        AudioChunk chunk = chunk(8);
        chunk.numberOfAudioSamples = 5;
        playback.process(chunk);
        playback.finish();
        assertFalse(playback.process(chunk));
        ShadowAudioTrack.removeAudioDataListener(speaker);
        assertEquals("[10]", writes.toString());
    }

    /** A format change starts the WAV over: its header counts only the audio written since. */
    @Test
    public void wavHeaderCountsOnlyTheAudioAfterAFormatChange() throws Exception {
        File out = new File(dir, "changed.wav");
        WavWriteProcessor writer = new WavWriteProcessor(out.getPath(), MONO_16);
        writer.process(chunk(100));
        writer.onAudioFormatChanged(MONO_16);
        writer.process(chunk(50));
        writer.finish();
        assertEquals(44 + 100, out.length());
        assertEquals(50, TestAudio.readWav(out).length);
    }

    /** Each file of a list is closed once it has been read, not only the last. */
    @Test
    public void dispatcherClosesEachFileOfAList() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[] {"first.wav", "second.wav"}) {
            paths.add(TestAudio.writeWav(new File(dir, name), TestAudio.sine(440, 0.3, RATE, 0.5), RATE).getCanonicalPath());
        }
        AudioDispatcher.fromFilePathList(paths).run();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            fds.forEach(fd -> {
                try {
                    assertFalse(paths.contains(Files.readSymbolicLink(fd).toString()));
                } catch (java.io.IOException e) {
                    // a descriptor closed while listed
                }
            });
        }
    }

    /** A seek to 0 % rewinds: the chunks read before it are read again. */
    @Test
    public void seekToZeroRewinds() throws Exception {
        File wav = TestAudio.writeWav(new File(dir, "seek.wav"), TestAudio.sine(440, 0.3, RATE, 1.024), RATE);
        final AudioDispatcher dispatcher = AudioDispatcher.fromFile(wav);
        final int[] samples = {0};
        dispatcher.addAudioProcessor(new OvershootProtectionProcessor() {
            @Override
            public boolean process(AudioChunk audioChunk) {
                if (samples[0] == 0) {
                    dispatcher.seek(0);
                }
                samples[0] += audioChunk.numberOfAudioSamples;
                return false;
            }
        });
        dispatcher.run();
        // the seek lands after the second chunk of 2048
        assertEquals(8192 + 2 * 2048, samples[0]);
    }

    private static AudioChunk chunk(int samples) {
        AudioChunk chunk = new AudioChunk();
        chunk.audioSamples = new float[samples];
        chunk.numberOfAudioSamples = samples;
        return chunk;
    }

    private static float[] round(float[] samples) {
        float[] rounded = new float[samples.length];
        for (int i = 0; i < samples.length; i++) {
            rounded[i] = Math.round(samples[i] * 1000) / 1000f;
        }
        return rounded;
    }
}
