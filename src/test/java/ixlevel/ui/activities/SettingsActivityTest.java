/*
 * Drives a sample-rate change from start to finish. MainActivity opens SettingsActivity from its
 * menu, the test picks a rate in the preference list, then records through the recorder fragment
 * and reads the rate back from the saved file. Each test starts the app host and gives the
 * shadowed microphone its audio through TestAudio, and the audio source is cleared after each
 * test. The settings step must finish before the recording starts, because the recording is
 * expected to use the newly stored rate.
 */
package ixlevel.ui.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import ixlevel.AppHost;
import ixlevel.TestAudio;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.fragments.RecorderFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The application that AppHost.start returns; it is used to read the next started activity and
     * to locate the recordings directory.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.start();
        // Gives the shadowed audio recorder a source before any recording starts; tearDown clears
        // it again.
        TestAudio.silentMicrophone();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** A sample rate picked in the settings is the rate of the next recording. */
    @Test
    public void pickedSampleRateIsUsedByTheNextRecording() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the service binding to set recordingService, which is read after the recording
        // is stopped and would otherwise be null.
        AppHost.waitFor(() -> main.recordingService != null);
        shadowOf(main).clickMenuItem(R.id.settings);
        // clickMenuItem only records the started intent, so the settings activity is built by hand
        // from that intent below.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment sits in android.R.id.content, so it is looked up by that id.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference rate = (ListPreference) fragment.findPreference("list_preference_sample_rate");
        // These are the summaries before any change, which show the defaults.
        assertEquals("48000 Hz", rate.getSummary());
        assertEquals("PCM/WAVE", fragment.findPreference("list_preference_recording_format").getSummary());
        // a tap on the preference, then on "16000 Hz" in its list
        fragment.getPreferenceScreen().onItemClick(null, null, 1, 0);
        // Idling the main looper lets the list dialog that the tap opens appear before it is
        // fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        // The second idle lets the chosen value be stored and the summary refreshed before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("16000 Hz", rate.getSummary());
        settings.finish();

        // The first tap on the main screen's button brings up the recorder fragment that the loop
        // below looks for.
        main.findViewById(R.id.recorder_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View recorder = null;
        // Keeps the last RecorderFragment among the attached fragments; if there is none, recorder
        // stays null and the lookup below fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            recorder = f instanceof RecorderFragment ? f.getView() : recorder;
        }
        assertEquals("PCM 16-bit 16000 Hz Mono", ((TextView) recorder.findViewById(R.id.playbackinfo_format)).getText());
        // The recorder's own button ends the recording, so the service no longer reports recording
        // and exactly one file is in the directory.
        recorder.findViewById(R.id.recorder_button).performClick();
        assertFalse(main.recordingService.isRecording());
        File[] recordings = new File(Globals.getInstance(app).audioFileDirPath).listFiles();
        assertEquals(1, recordings.length);
        // The rate is read from the written file's header, not from the settings.
        assertEquals(16000, TestAudio.sampleRate(recordings[0]));
    }
}
