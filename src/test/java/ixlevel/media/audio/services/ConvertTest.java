/*
 * Drives the Convert action of a recording's row from the list, through the name dialog, to the
 * converted file and its media store row, under Robolectric. setUp registers an AAC encoder that
 * copies input to output and records each configuration it is given, writes a quarter-second 48
 * kHz WAV, inserts its row and lays out the list so the row view exists. Each test goes through
 * convert to open the row menu and pick a format kind. runQueueUntil then advances the main looper
 * until the media store shows the output. encoderFormats is shared between the encoder callback
 * and the assertions.
 */
package ixlevel.media.audio.services;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ixlevel.AppHost;
import ixlevel.TestAudio;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.EncodeProcessor;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A recording's row menu Convert, through the name dialog and the background queue. Robolectric's
 * MediaCodec encodes nothing and its MediaMuxer writes the samples as they come: the test sees the
 * encoder's configuration, the file and the media store row.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    private Application app;
    private File wav;
    private ListView list;
    /**
     * Filled in call order by onConfigured, so index kind - 1 holds the configuration of the
     * kind-th conversion; a copy-on-write list lets it be added to and read from different
     * threads.
     */
    private final List<MediaFormat> encoderFormats = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        // process copies each input buffer to the output unchanged, so the .m4a holds the WAV's
        // PCM bytes and its length can be checked against the WAV's data.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                        encoderFormats.add(format);
                    }
                }));
        // 0.25 s at 48000 Hz gives 12000 mono samples, which is why the duration below is expected
        // at 250 ms.
        wav = TestAudio.writeWav(new File(app.getExternalFilesDir(null), "recording/voice.wav"),
                TestAudio.sine(440, 0.5, 48000, 0.25), 48000);
        ContentValues row = new ContentValues();
        row.put("name", wav.getName());
        row.put("path", wav.getAbsolutePath());
        row.put("rtime", 1L);
        app.getContentResolver().insert(RecordingDatabaseProvider.CONTENT_URI, row);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
        // The list loads its rows asynchronously, so wait for the single row; the layout call
        // makes the ListView create its child views so getChildAt(0) returns the row.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 1);
        list.layout(0, 0, 480, 800);
    }

    /** Each AAC kind makes an .m4a at the input's 48 kHz and a media store row. */
    @Test
    public void convertsWavToEachAacKind() throws Exception {
        // Arrays are indexed by kind - 1: kind 0 in the format list is WAV, refused in
        // refusesWavToWav, and kinds 1 to 3 map to the LC, HE and ELD profiles.
        String[] names = {"lc", "he", "eld"};
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AACObjectLC, MediaCodecInfo.CodecProfileLevel.AACObjectHE,
                MediaCodecInfo.CodecProfileLevel.AACObjectELD};
        for (int kind = 1; kind <= 3; kind++) {
            convert(kind);
            EditText name = (EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.filename);
            name.setText(names[kind - 1]);
            ShadowAlertDialog.getLatestDialog().findViewById(R.id.save).performClick();
            // The output is written beside the input with .m4a added to the typed name, so "lc"
            // becomes recording/lc.m4a.
            String path = new File(wav.getParentFile(), names[kind - 1] + ".m4a").getAbsolutePath();
            Cursor row = runQueueUntil(path);
            // Column 1 is duration in milliseconds: 12000 samples / 48000 Hz = 250 ms, allowed to
            // be off by 2.
            assertEquals(250, row.getLong(1), 2);
            row.close();
            // With the 44-byte WAV header removed, 24000 bytes remain (12000 samples x 2 bytes),
            // and the pass-through encoder writes exactly those.
            assertEquals(wav.length() - 44, new File(path).length()); // the samples, passed through
            // Each conversion configures the encoder once; rate and channel count must follow the
            // mono 48 kHz input, and the profile must follow the chosen kind.
            MediaFormat format = encoderFormats.get(kind - 1);
            assertEquals(48000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            assertEquals(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            assertEquals(profiles[kind - 1], format.getInteger(MediaFormat.KEY_AAC_PROFILE));
        }
    }

    /** A recording stopped at once (no samples) converts as the queue's encoder does, to its end. */
    @Test
    public void convertsAnEmptyRecording() throws Exception {
        // An empty sample array gives a header-only WAV; the dispatcher runs on the test thread,
        // so run() returns only once the input is exhausted, and isStopped shows it reached its
        // end with zero frames.
        File empty = TestAudio.writeWav(new File(wav.getParentFile(), "empty.wav"), new short[0], 48000);
        AudioDispatcher dispatcher = AudioDispatcher.fromFile(empty);
        dispatcher.addAudioProcessor(new EncodeProcessor(new File(wav.getParentFile(), "empty.m4a").getPath(), 2,
                dispatcher.getInputRawAudioFormat()));
        dispatcher.run();
        assertTrue(dispatcher.isStopped());
    }

    @Test
    public void refusesWavToWav() {
        // Kind 0 asks for WAV from a WAV source, so only a toast appears and the format list
        // closes without a name dialog opening.
        convert(0);
        assertEquals(app.getString(R.string.alert_already_wav), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /** The row's More button, its Convert item, then the kind in the list of formats. */
    private void convert(int kind) {
        // The row view exists because setUp laid out the list; tag 1 picks the Convert item in the
        // row's menu view, and clickOnItem(kind) picks that index in the format list. Idling the
        // main looper runs the posted click handling so the next dialog is open on return.
        View rowView = list.getChildAt(0);
        rowView.findViewById(R.id.list_item_more).performClick();
        rowView.findViewById(R.id.list_item_menu_view).findViewWithTag(1).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(kind);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's progress ticks run until the converted file has its media store row. */
    private Cursor runQueueUntil(String path) throws Exception {
        // A 20-second wall-clock limit; each round advances the main looper by a second so the
        // service's scheduled ticks run, then looks up the output by absolute path. The cursor is
        // returned open on its first row, columns _data and duration, and the caller must close
        // it.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Cursor c = app.getContentResolver().query(Uri.parse("content://media/external/audio/media"),
                    new String[] {"_data", "duration"}, "_data=?", new String[] {path}, null);
            if (c.moveToFirst()) {
                return c;
            }
            c.close();
            // A short real sleep gives the conversion thread time between rounds.
            Thread.sleep(10);
        }
        throw new AssertionError("no media store row for " + path);
    }
}
