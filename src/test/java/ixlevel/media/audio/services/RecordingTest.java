/*
 * Exercises recording from the main screen under Robolectric. setUp installs a microphone source
 * that hands out the bytes of the shared microphone buffer and then nothing, and builds
 * MainActivity. startRecording refills that buffer with 1.5 s of 48 kHz sine before pressing
 * record, so every recording's content is known. Tests stop recordings in several ways and check
 * the file on disk, the row in the recordings provider, the recorder fragment and the
 * notification, found through small lookup helpers. The microphone field is written by the test
 * thread and read by the recording thread, hence volatile.
 */
package ixlevel.media.audio.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import ixlevel.AppHost;
import ixlevel.TestAudio;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.fragments.RecordingListFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * 1.5 s at 48000 Hz is 72000 samples, 144000 bytes once packed by toBytes, and a 1500 ms
     * duration in the row.
     */
    private static final short[] SAMPLES = TestAudio.sine(440, 0.5, 48000, 1.5);
    private Application app;
    private MainActivity activity;
    /** What the microphone hears during the current recording: SAMPLES, then nothing more. */
    private volatile ByteBuffer microphone;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Serves at most size bytes of what remains; once drained it returns 0 after a 5
                // ms pause, so the recording thread keeps polling without spinning until it is
                // stopped.
                int count = Math.min(size, microphone.remaining());
                microphone.get(data, offset, count);
                if (count == 0) {
                    sleep(); // a microphone hands out samples as they come
                }
                return count;
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the recording service connects
    }

    /** The record button, the recorder screen, stop; the WAV holds the samples, listed as a row. */
    @Test
    public void recordsWav() throws Exception {
        Fragment recorder = startRecording();
        // A drained buffer means all 72000 samples were read, so the file can later be compared
        // sample for sample.
        AppHost.waitFor(() -> !microphone.hasRemaining());
        assertEquals("PCM 16-bit 48000 Hz Mono", text(recorder.getView(), R.id.playbackinfo_format));
        // Advances the main looper's clock so the recorder screen's scheduled timer updates run
        // before the time label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("00:00:01", text(recorder.getView(), R.id.time_view));

        // The second press on the same button stops; the list refreshes asynchronously, so wait
        // for its row.
        recorder.getView().findViewById(R.id.recorder_button).performClick();
        ListView list = (ListView) recordingList().getView().findViewById(R.id.list);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 1);

        File[] files = new File(app.getExternalFilesDir(null), "recording").listFiles();
        assertEquals(1, files.length);
        // The name must be six digits, an underscore, six digits and .wav, e.g. 123456_654321.wav.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{6}_\\d{6}\\.wav"));
        assertEquals(48000, TestAudio.sampleRate(files[0]));
        assertArrayEquals(SAMPLES, TestAudio.readWav(files[0]));
        try (Cursor row = app.getContentResolver().query(RecordingDatabaseProvider.CONTENT_URI,
                new String[] {"path", "name", "duration", "srate"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(files[0].getAbsolutePath(), row.getString(0));
            assertEquals(files[0].getName(), row.getString(1));
            // 72000 samples / 48000 Hz = 1.5 s, stored as 1500 ms.
            assertEquals(1500, row.getLong(2));
            assertEquals(48000, row.getInt(3));
        }
        // Layout makes the list create its row view so its name can be read.
        list.layout(0, 0, 480, 800);
        assertEquals(files[0].getName(), text(list.getChildAt(0), R.id.list_item_name));
    }

    /** Format "1" records through MediaRecorder to an .m4a path, which gets its row. */
    @Test
    public void recordsM4a() throws Exception {
        // commit() writes synchronously, so the setting is in place before the record button is
        // pressed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(P.KEY_PREF_RECORDING_FORMAT, "1").commit();
        Fragment recorder = startRecording();
        assertEquals("AAC 16-bit 48000 Hz Mono", text(recorder.getView(), R.id.playbackinfo_format));

        recorder.getView().findViewById(R.id.recorder_button).performClick();
        // Only the row's path and sample rate are checked here, not the file's contents.
        AppHost.waitFor(() -> rows() == 1);
        try (Cursor row = app.getContentResolver().query(RecordingDatabaseProvider.CONTENT_URI,
                new String[] {"path", "srate"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(new File(app.getExternalFilesDir(null), "recording"), file.getParentFile());
            assertTrue(file.getName(), file.getName().matches("\\d{6}_\\d{6}\\.m4a"));
            assertEquals(48000, row.getInt(1));
        }
    }

    /** Each way of stopping ends the recording, closes the recorder screen and keeps a row. */
    @Test
    public void stopsEachWay() throws Exception {
        // Four ways in order: the recorder screen's button, the list's button, the notification's
        // first action sent as its saved broadcast, and Back confirmed with the dialog's positive
        // button.
        Runnable[] stops = {
            () -> recorder().getView().findViewById(R.id.recorder_button).performClick(),
            () -> recordingList().getView().findViewById(R.id.recorder_button).performClick(),
            () -> app.sendBroadcast(shadowOf(notification().actions[0].actionIntent).getSavedIntent()),
            () -> {
                activity.onBackPressed();
                ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            },
        };
        // Each round starts a fresh recording, so one more row is expected after each way.
        for (int i = 0; i < stops.length; i++) {
            startRecording();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the notification shows after 18 ticks
            stops[i].run();
            // A separate local because the lambda needs an effectively final value and i changes.
            int expectedRows = i + 1;
            AppHost.waitFor(() -> rows() == expectedRows);
            // Besides the row, each way must leave the service idle, the recorder fragment removed
            // and the notification gone; the message names the failing way.
            assertFalse("way " + i, AppHost.recordingService.isRecording());
            assertNull("way " + i, recorder());
            assertNull("way " + i, notification());
        }
    }

    /** The notification's Stop while Back's question is open, then Yes: the second stop throws nothing and the WAV stays whole. */
    @Test
    public void confirmingBackAfterTheNotificationStoppedKeepsTheRecording() throws Exception {
        // The order is the point: Back opens the question, then the notification's Stop ends the
        // recording and closes the recorder screen while the question is still open.
        startRecording();
        AppHost.waitFor(() -> !microphone.hasRemaining());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        activity.onBackPressed();
        app.sendBroadcast(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recorder());

        // Confirming now stops a second time, which must throw nothing and leave a single file
        // holding all of SAMPLES.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> rows() > 0);
        File[] files = new File(app.getExternalFilesDir(null), "recording").listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(SAMPLES, TestAudio.readWav(files[0]));
        assertFalse(AppHost.recordingService.isRecording());
    }

    /** The service destroyed mid-recording stops it; the WAV stays whole and gets its row. */
    @Test
    public void destroyingTheServiceKeepsTheRecording() throws Exception {
        startRecording();
        AppHost.waitFor(() -> !microphone.hasRemaining());
        // onDestroy is called directly and must stop synchronously, since isRecording is checked
        // at once without waiting.
        AppHost.recordingService.onDestroy();
        assertFalse(AppHost.recordingService.isRecording());
        AppHost.waitFor(() -> rows() == 1);
        File[] files = new File(app.getExternalFilesDir(null), "recording").listFiles();
        assertArrayEquals(SAMPLES, TestAudio.readWav(files[0]));
    }

    /** The recording notification's literal ids name the pinned resources. */
    @Test
    public void recordingNotificationShowsPinnedResources() throws Exception {
        startRecording();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Notification n = notification();
        assertNotNull(n);
        // The title must be the file name of the current output path held by the RecordingStatus
        // singleton.
        String name = new File(AudioRecordingService.RecordingStatus.getInstance().outputAudioPath).getName();
        assertEquals(name, shadowOf(n).getContentTitle());
        assertEquals(app.getString(R.string.recording_recording), shadowOf(n).getContentText());
        // Both the literal id and its entry name are checked, so this fails if the generated ids
        // shift.
        assertEquals(0x7f020079, n.getSmallIcon().getResId());
        assertEquals("ic_stat_recording", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        assertEquals(app.getString(R.string.recording_action_stop), n.actions[0].title);
        assertEquals("ic_stat_av_stop", app.getResources().getResourceEntryName(n.actions[0].getIcon().getResId()));
        // This action string is what the stop tests send through the same saved intent.
        assertEquals("broadcast_recording_stop", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        // Stopped, and its row written, so that nothing of this recording runs on into the next test.
        AppHost.recordingService.stopRecording();
        AppHost.waitFor(() -> rows() == 1);
    }

    /**
     * Refilling the microphone first makes each recording read SAMPLES from the start; idling lets
     * the service start and the recorder fragment attach before the checks.
     */
    private Fragment startRecording() throws Exception {
        microphone = toBytes(SAMPLES);
        recordingList().getView().findViewById(R.id.recorder_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.recordingService.isRecording());
        Fragment recorder = recorder();
        assertTrue(recorder.isVisible());
        return recorder;
    }

    private Fragment recorder() {
        // Returns null once the recorder screen has closed, which the stop tests assert.
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_tag_recorder");
    }

    private RecordingListFragment recordingList() {
        // The recordings list is a child of the fragment tagged fragment_main, so its child
        // fragment manager is searched; the test fails if none is found.
        for (Fragment f : activity.getSupportFragmentManager().findFragmentByTag("fragment_main")
                .getChildFragmentManager().getFragments()) {
            if (f instanceof RecordingListFragment) {
                return (RecordingListFragment) f;
            }
        }
        throw new AssertionError("no recordings list");
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under this id, which the stop tests rely on.
        return shadowOf(nm).getNotification(0x67);
    }

    private int rows() {
        // Counts every row in the recordings provider; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(RecordingDatabaseProvider.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ByteBuffer toBytes(short[] samples) {
        // Two bytes per sample, little-endian as in WAV PCM, so the recorded file matches SAMPLES;
        // writing through asShortBuffer leaves b's position at 0, so all of it is readable.
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(samples);
        return b;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the recording thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
