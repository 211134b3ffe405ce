/*
 * Checks the persistent queue of processing commands. Commands added to the set from Globals are
 * written to disk and come back newest first after AppHost.start() is called again. Bad or
 * unwritable command files are dropped. A helper builds loud-filter commands whose output lies in
 * the external files directory. Further cases check that the services' broadcast receivers are not
 * exported, and that the background service drops bad inputs and goes on to the next command until
 * the queue is empty.
 */
package ixlevel.media.audio.services;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import ixlevel.AppHost;
import ixlevel.TestAudio;
import ixlevel.media.audio.services.AudioBackgroundProcessingService.ProcessingCommand;
import ixlevel.media.audiorecorder.Constants;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.serialization.DefaultSerializer;
import ixlevel.serialization.persist.DirectoryCacheFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background queue (DirectoryCacheSet "bgp") that the save and convert jobs go through. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundQueueTest {

    /**
     * The app from AppHost.start(), set anew before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.start();
    }

    /**
     * A raw Set whose elements are ProcessingCommand objects; it is looked up on each call, so the
     * tests see the set as it stands after each AppHost.start().
     */
    private Set queue() {
        return Globals.getInstance(app).getBackgroundProcessingSet();
    }

    /**
     * Returns the output file the command names, so a test can check what the service writes
     * there.
     */
    private File queue(long timestamp, File input, String output) {
        ProcessingCommand command = new ProcessingCommand();
        command.filterType = Constants.FILTER_GAME_LOUD;
        command.inputFilePath = input.getAbsolutePath();
        command.outputFilePath = new File(app.getExternalFilesDir(null), output).getAbsolutePath();
        command.timestamp = timestamp;
        queue().add(command);
        return new File(command.outputFilePath);
    }

    /** The services' notification buttons reach them by broadcast, which they take from this app alone. */
    @Test
    public void serviceReceiversTakeBroadcastsFromThisAppOnly() {
        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // The masked flags equal RECEIVER_NOT_EXPORTED only when that flag is set; the
            // receiver's first action serves as the failure message.
            assertEquals(receiver.intentFilter.getAction(0), Context.RECEIVER_NOT_EXPORTED,
                    receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            receivers++;
        }
        // Exactly three receivers must be registered.
        assertEquals(3, receivers);
    }

    /** Queued commands outlive the app process and come back newest first. */
    @Test
    public void queueIsKeptOnDiskAcrossRestartNewestFirst() {
        File input = new File(app.getExternalFilesDir(null), "in.wav");
        queue(1000, input, "older.wav");
        queue(2000, input, "newer.wav");

        // Starting the app again loads the queue back from its files, with the command at
        // timestamp 2000 first.
        AppHost.start();
        Iterator commands = queue().iterator();
        ProcessingCommand first = (ProcessingCommand) commands.next();
        assertEquals(2000, first.timestamp);
        assertTrue(first.outputFilePath.endsWith("newer.wav"));
        assertEquals(input.getAbsolutePath(), first.inputFilePath);
        assertEquals(Constants.FILTER_GAME_LOUD, first.filterType);
        assertEquals(1000, ((ProcessingCommand) commands.next()).timestamp);
        assertFalse(commands.hasNext());
    }

    /** A corrupt or empty command file is deleted when the queue loads, and the good commands stay. */
    @Test
    public void badFilesOnDiskAreDroppedWhenTheQueueLoads() throws Exception {
        queue(1000, new File(app.getExternalFilesDir(null), "in.wav"), "kept.wav");
        // The queue's command files live in this directory under the app's files dir, one file per
        // command.
        File directory = new File(app.getFilesDir(), Constants.BACKGROUND_PROCESSING_COMMAND_CAHCE_NAME);
        // A cut-off JSON object and a zero-byte file.
        Files.write(new File(directory, "corrupt").toPath(), "{\"timestamp\": ".getBytes());
        Files.write(new File(directory, "empty").toPath(), new byte[0]);

        AppHost.start();
        assertEquals(1, queue().size());
        assertEquals(1000, ((ProcessingCommand) queue().iterator().next()).timestamp);
        // Only the good command's file remains; both bad files were deleted.
        assertEquals(1, directory.list().length);
    }

    /** A command that can't be written to disk is not queued, and no file of it is left. */
    @Test
    public void aCommandThatCannotBeWrittenIsNotQueued() throws Exception {
        File directory = new File(app.getFilesDir(), Constants.BACKGROUND_PROCESSING_COMMAND_CAHCE_NAME);
        // File.delete() removes only an empty directory, so once it succeeds the command's file
        // has no directory to be written into.
        assertTrue(directory.delete());
        queue(1000, new File(app.getExternalFilesDir(null), "in.wav"), "lost.wav");
        assertTrue(queue().isEmpty());

        // A second cache, kept in the "java" directory and using DefaultSerializer.
        Set cache = DirectoryCacheFactory.getOrCreateCache(app.getFilesDir().getPath(), "java", new DefaultSerializer());
        ArrayList unserializable = new ArrayList();
        unserializable.add(new Object());
        // add() must return false for a list holding a plain Object and leave neither an element
        // nor a file behind.
        assertFalse(cache.add(unserializable));
        assertTrue(cache.isEmpty());
        assertEquals(0, new File(app.getFilesDir(), "java").list().length);
    }

    /** Unreadable and missing inputs are dropped (the unreadable one with a toast), and the next runs. */
    @Test
    public void badInputsAreDroppedAndTheQueueGoesOn() throws Exception {
        File good = TestAudio.writeWav(new File(app.getExternalFilesDir(null), "good.wav"),
                TestAudio.sine(440, 0.25, 8000, 0.5), 8000);
        File garbage = new File(app.getExternalFilesDir(null), "garbage.wav");
        Files.write(garbage.toPath(), "this is no audio at all".getBytes());
        // Three commands, newest first: the garbage file at 3000, the missing file at 2000, then
        // the good one at 1000.
        File saved = queue(1000, good, "saved.wav");
        queue(2000, new File(app.getExternalFilesDir(null), "missing.wav"), "a.wav");
        queue(3000, garbage, "b.wav");

        // The bad inputs are dropped during this call: one toast for the unreadable file, none for
        // the missing one, and only the good command stays queued.
        assertTrue(AppHost.backgroundService.maybeStartProcessing());
        assertEquals("Processing failed: the file format is not supported.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, queue().size());
        // Sleeps for the worker and idles the main looper a second at a time so posted work runs;
        // the loop ends once the good command has been processed and removed.
        while (!queue().isEmpty()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        // The loud filter keeps the sample count and the header layout, so the saved file has the
        // input's length.
        assertEquals(good.length(), saved.length());
    }
}
