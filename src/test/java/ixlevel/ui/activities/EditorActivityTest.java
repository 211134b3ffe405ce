/*
 * Drives the editor's filter preview and its apply path under Robolectric. The speaker listener
 * counts the bytes of every AudioTrack write, keeps the size of the latest one and sleeps 20 ms
 * per write. written and lastWrite are therefore shared between the playback thread and the test
 * thread. Tests start previews through the UI or straight through AudioProcessingService, steer
 * them with broadcasts and read notification 101 for state. tearDown removes the listener and
 * stops any preview so none carries into the next test. The apply test waits on the background
 * processing set, then checks the saved WAV and its listing.
 */
package ixlevel.ui.activities;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import ixlevel.AppHost;
import ixlevel.TestAudio;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.BaseRecordingDatabaseProvider;
import ixlevel.media.audio.services.AudioProcessingService;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    private Application app;
    /**
     * written totals all bytes and shows whether playback advanced; lastWrite holds only the
     * latest write's size, which shows which filter is playing.
     */
    private final AtomicInteger written = new AtomicInteger();
    private volatile int lastWrite;
    /** Plays at a pace the test can follow, as a real AudioTrack would block. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        written.addAndGet(data.length);
        lastWrite = data.length;
        try {
            // Blocking the playback thread per write keeps a 30 s file playing through every step
            // of a test.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    @Before
    public void setUp() {
        app = AppHost.start();
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        AppHost.processingService.stopFilter();
    }

    /** A row tap opens the editor; a filter tap plays it, with notification controls. */
    @Test
    public void rowTapOpensEditorAndFilterPreviewIsControlledFromTheNotification() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 30 s at 8000 Hz, long enough that the preview is still running at every later step.
        File wav = TestAudio.writeWav(new File(Globals.getInstance(app).audioFileDirPath, "voice.wav"),
                TestAudio.sine(440, 0.5, 8000, 30), 8000);
        AudioRecordMetadata row = new AudioRecordMetadata();
        row.filePath = wav.getAbsolutePath();
        row.fileName = wav.getName();
        // The row goes into the recordings provider, and the list picks it up asynchronously.
        app.getContentResolver().insert(BaseRecordingDatabaseProvider.CONTENT_URI, row.createContentValues());
        ListView list = (ListView) main.findViewById(R.id.list);
        AppHost.waitFor(() -> list.getCount() == 1);

        // The tap only records an intent, which is checked and then used to build the editor with
        // the same extras; audio_path_position indexes into audio_paths.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> paths = intent.getStringArrayListExtra("audio_paths");
        assertEquals(wav.getAbsolutePath(), paths.get(intent.getIntExtra("audio_path_position", -1)));
        assertEquals(0, intent.getIntExtra("audio_source", -1));

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // auto start: the original plays at once
        AppHost.waitFor(() -> written.get() > 0);
        GridView grid = (GridView) editor.findViewById(R.id.editor_filter_grid);
        // 4096 bytes is one block of 2048 16-bit samples; after the filter tap the write size must
        // fall to 2048 bytes.
        assertEquals(4096, lastWrite);
        grid.getChildAt(1).findViewById(R.id.frame).performClick();
        // Helium plays each block of 2048 samples in half as many
        AppHost.waitFor(() -> lastWrite == 2048);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(101);
        assertEquals("voice.wav", shadowOf(n).getContentTitle());
        assertEquals("Playing", shadowOf(n).getContentText());
        assertEquals(0x7f02007a, n.getSmallIcon().getResId());
        assertEquals("Pause", n.actions[0].title);
        assertEquals(0x7f020075, n.actions[0].getIcon().getResId());
        assertEquals("Stop", n.actions[1].title);
        assertEquals(0x7f020078, n.actions[1].getIcon().getResId());

        // The broadcast is handled on the main looper, so idle before checking isPaused.
        app.sendBroadcast(new Intent(AudioProcessingService.BROADCAST_ACTION_PAUSE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.processingService.isPaused());
        // The 400 ms wait lets a write already in flight finish before the count is taken; 700 ms
        // later it must be unchanged.
        Thread.sleep(400);
        int before = written.get();
        // the notification shows a change at most once a second
        Thread.sleep(700);
        assertEquals(before, written.get());
        // Advancing the looper by a second lets the throttled notification update run, after which
        // it shows Paused and a Play action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        n = shadowOf(nm).getNotification(101);
        assertEquals("Paused", shadowOf(n).getContentText());
        assertEquals("Play", n.actions[0].title);
        assertEquals(0x7f020076, n.actions[0].getIcon().getResId());

        app.sendBroadcast(new Intent(AudioProcessingService.BROADCAST_ACTION_PLAY));
        // Play resumes the same preview, so the byte count grows past its paused value.
        AppHost.waitFor(() -> written.get() > before);

        app.sendBroadcast(new Intent(AudioProcessingService.BROADCAST_ACTION_STOP));
        // Stop must end playback and remove the notification once the main looper has handled it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.processingService.isStopped());
        assertNull(shadowOf(nm).getNotification(101));
    }

    /** Play on a preview that ended, once its file is gone, ends the preview and its notification. */
    @Test
    public void playAfterThePreviewedFileIsGoneEndsThePreview() throws Exception {
        File wav = TestAudio.writeWav(new File(app.getExternalFilesDir(null), "short.wav"),
                TestAudio.sine(440, 0.5, 8000, 0.5), 8000);
        // The 0.5 s file ends on its own; deleting it afterwards means Play cannot reopen it, and
        // after two seconds of looper time no notification may remain.
        AppHost.processingService.startFilter(new ArrayList<>(Collections.singletonList(wav.getAbsolutePath())), 0, 0, 0);
        AppHost.waitFor(() -> AppHost.processingService.isStopped());
        assertTrue(wav.delete());

        app.sendBroadcast(new Intent(AudioProcessingService.BROADCAST_ACTION_PLAY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(101));
    }

    /** The service destroyed mid-preview stops the preview and takes its notification away. */
    @Test
    public void destroyingTheServiceEndsThePreview() throws Exception {
        File wav = TestAudio.writeWav(new File(app.getExternalFilesDir(null), "long.wav"),
                TestAudio.sine(440, 0.5, 8000, 30), 8000);
        AppHost.processingService.startFilter(new ArrayList<>(Collections.singletonList(wav.getAbsolutePath())), 0, 0, 0);
        AppHost.waitFor(() -> written.get() > 0);

        // onDestroy is called directly and checked at once, so it must stop playback and cancel
        // the notification synchronously.
        AppHost.processingService.onDestroy();
        assertTrue(AppHost.processingService.isStopped());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(101));
    }

    /** The notification of a preview of another file of the list reopens the editor on that file. */
    @Test
    public void previewNotificationOpensTheEditorOnItsOwnFile() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[] {"one.wav", "two.wav"}) {
            paths.add(TestAudio.writeWav(new File(app.getExternalFilesDir(null), name),
                    TestAudio.sine(440, 0.5, 8000, 30), 8000).getAbsolutePath());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int position = 0; position < 2; position++) {
            // Stopping first gives each round a fresh preview; the notification's content intent
            // must carry the previewed position, 0 then 1.
            AppHost.processingService.stopFilter();
            AppHost.processingService.startFilter(paths, position, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            Intent tap = shadowOf(shadowOf(nm).getNotification(101).contentIntent).getSavedIntent();
            assertEquals(position, tap.getIntExtra("audio_path_position", -1));
        }
    }

    /** Apply the active filter under a new name: a WAV file, a media row, the notifications. */
    @Test
    public void applySavesFilteredCopyListedInFiles() throws Exception {
        File wav = TestAudio.writeWav(new File(app.getExternalFilesDir(null), "voice.wav"),
                TestAudio.sine(440, 0.25, 8000, 1), 8000);
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(wav.getAbsolutePath()));
        Intent intent = new Intent(app, EditorActivity.class).putExtra("audio_paths", paths);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Raw Set of queued background jobs: the save adds one, and it empties when processing is
        // done.
        Set queue = Globals.getInstance(app).getBackgroundProcessingSet();

        // the original has nothing to save
        shadowOf(editor).clickMenuItem(R.id.apply_filter);
        assertEquals("No filter selected", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        GridView grid = (GridView) editor.findViewById(R.id.editor_filter_grid);
        // Scrolling to position 20 makes its view exist; the child index subtracts the first
        // visible position because the grid's children are only the visible ones.
        grid.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        // Loud: gain 2
        grid.getChildAt(20 - grid.getFirstVisiblePosition()).findViewById(R.id.frame).performClick();
        shadowOf(editor).clickMenuItem(R.id.apply_filter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText("loud");
        dialog.findViewById(R.id.save).performClick();
        File out = new File(Globals.getInstance(app).audioFileDirPath, "loud.wav");
        // The job is queued by the save click itself, before the looper runs.
        assertEquals(1, queue.size());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        while (!queue.isEmpty()) { // the service reports once a second
            // Each round sleeps in real time for the worker and advances the looper for its
            // once-a-second progress ticks; afterwards nothing is under 104, and 105 carries the
            // saved title.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNull(shadowOf(nm).getNotification(104));
        assertEquals("loud.wav saved", shadowOf(shadowOf(nm).getNotification(105)).getContentTitle());
        short[] in = TestAudio.readWav(wav);
        short[] filtered = TestAudio.readWav(out);
        // 1 s at 8000 Hz gives 8000 samples in both files; sample 20 must be doubled by the gain
        // of 2, within 2.
        assertEquals(in.length, filtered.length);
        assertEquals(2 * in[20], filtered[20], 2);

        // A new main screen, moved to its second page, lists the saved file once its list has
        // loaded asynchronously.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        ListView files = (ListView) ((ViewPager) main.findViewById(R.id.view_pager)).getChildAt(1).findViewById(R.id.list);
        AppHost.waitFor(() -> files.getCount() == 1);
        assertEquals(out.getAbsolutePath(), ((AudioRecordMetadata) files.getItemAtPosition(0)).filePath);
    }
}
