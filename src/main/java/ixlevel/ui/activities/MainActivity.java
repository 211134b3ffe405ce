/*
 * Hosts the app's screens and connects them to a background audio recording service. onCreate
 * starts and binds the service, then reuses or adds three fragments: the main fragment, a headless
 * task fragment and any recorder fragment restored with the activity. Once connected, the service
 * pushes status updates to onRecordingStatusUpdate. Bus events, received only between onResume and
 * onPause, start or stop recording and launch delete and set-as tasks through the task fragment.
 * Starting a recording adds the recorder fragment to the back stack and hides the action bar; a
 * STOPPED status, or a resume while not recording, pops it and shows the bar again.
 */
package ixlevel.ui.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import ixlevel.audio.recorder.AudioRecorder;
import ixlevel.audio.recorder.AudioRecorderConfig;
import ixlevel.commons.task.TaskFragment;
import ixlevel.media.audio.services.AudioRecordingObserver;
import ixlevel.media.audio.services.AudioRecordingService;
import ixlevel.media.audiorecorder.Constants;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.tasks.AddAsAsyncTask;
import ixlevel.tasks.DeleteRecordingAsyncTask;
import ixlevel.ui.events.FromAudioListFragment;
import ixlevel.ui.events.RecordButtonEvent;
import ixlevel.ui.events.SetAsEvents;
import ixlevel.ui.fragments.MainFragment;
import ixlevel.ui.fragments.RecorderFragment;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.DialogUtils;

public class MainActivity extends ActionBarActivity implements FragmentManager.OnBackStackChangedListener, AudioRecordingObserver {

    /**
     * Null until onServiceConnected delivers the binder, and null again after a disconnect, so the
     * event handlers check it before use.
     */
    AudioRecordingService recordingService;
    private Bus bus;
    private FragmentManager fragmentManager;
    private ActionBar actionBar;
    /**
     * True between onResume and onPause. The recorder entry is popped only while this is true,
     * because FragmentManager refuses back stack operations once the activity state has been
     * saved.
     */
    private boolean isVisible;
    private MainFragment mainFragment;
    private TaskFragment taskFragment;
    /**
     * Guards unbindService, which throws when asked to unbind a connection that is not bound; the
     * flag also makes a repeat unbind do nothing.
     */
    private boolean isRecordingBound;
    private RecorderFragment recorderFragment;

    /**
     * Names the back stack entry so removeRecorderFragment can pop it. It is separate from
     * RECORDER_FRAGMENT_TAG, which finds the fragment itself after a recreation.
     */
    private static final String recorderFragmentName = "recorderFragment";
    private static final String MAIN_FRAGMENT_TAG = "fragment_main";
    private static final String RECORDER_FRAGMENT_TAG = "fragment_tag_recorder";
    private static final String TASK_FRAGMENT_TAG = "fragment_task";


    /**
     * Callbacks arrive on the main thread some time after bindService. The cast to LocalBinder
     * holds only when the service runs in this process.
     */
    private ServiceConnection recordingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioRecordingService.LocalBinder binder = (AudioRecordingService.LocalBinder) service;
            recordingService = binder.getService();
            // Register this activity as an observer so as to receive recording updates
            recordingService.registerClient(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recordingService = null;
        }
    };

    private void bindRecordingService() {
        Intent intent = new Intent(this, AudioRecordingService.class);
        // BIND_AUTO_CREATE creates the service if needed, but the connection arrives later, so
        // recordingService is still null when onCreate returns.
        bindService(intent, recordingServiceConnection, BIND_AUTO_CREATE);
        isRecordingBound = true;
    }

    private void removeRecorderFragment() {
        // Pops the named recorder entry together with anything above it; if that entry is not on
        // the stack, nothing is popped.
        fragmentManager.popBackStack(recorderFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void startRecorderFragment() {
        actionBar.hide();
        recorderFragment = new RecorderFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The four animations are enter and exit for this add, then pop-enter and pop-exit for
        // when the entry is popped.
        transaction.setCustomAnimations(R.anim.abc_fade_out, R.anim.abc_fade_in,
                R.anim.abc_fade_out, R.anim.abc_fade_in);
        // add rather than replace keeps the main fragment underneath, so popping the entry shows
        // it again.
        transaction.add(R.id.fragmentContainer, recorderFragment, RECORDER_FRAGMENT_TAG);
        transaction.addToBackStack(recorderFragmentName);
        transaction.commit();
    }

    private void unbindRecordingService() {
        if (isRecordingBound) {
            unbindService(recordingServiceConnection);
            isRecordingBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // While the recorder is attached, back only asks for confirmation and stops the recording.
        // The fragment is popped later, by the STOPPED status or by onPostResume, not by this
        // press.
        if (recorderFragment != null && recorderFragment.isAdded())
            DialogUtils.askConfirm(this, R.string.recorder_discard_title, R.string.recorder_discard_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    recordingService.stopRecording();
                }
            });
        else
            super.onBackPressed();
    }

    @Override
    public void onBackStackChanged() {
        // Rebuild the options menu, which is left out while the recorder is shown
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        // Billing reports the premium status, which hides the ads
        InAppBillingHelper.getInstance().onCreate(this, Constants.BASE64_ENCODED_PUBLIC_KEY);
        // Set default Preference Values
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        //  Get hold of Fragment Manager
        fragmentManager = getSupportFragmentManager();

        //  Hold onto the bus
        bus = Globals.getInstance(this).bus;

        //  Set content view
        setContentView(R.layout.activity_main);

        //  Setup Tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        //  Setup action bar
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        //  Watch for back stack changes
        fragmentManager.addOnBackStackChangedListener(this);

        //  Setting up main fragment
        mainFragment = (MainFragment) fragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG);

        // Looking up by tag first reuses fragments the framework restored after a recreation, so a
        // second copy is not added on top.
        if (mainFragment == null) {
            //  Creating new Fragment
            mainFragment = new MainFragment();
            //  Add mainFragment to Content View
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, mainFragment, MAIN_FRAGMENT_TAG)
                    .commit();
        }

        taskFragment = (TaskFragment) fragmentManager.findFragmentByTag(TASK_FRAGMENT_TAG);

        // Added without a container id, so it has no view of its own.
        if (taskFragment == null) {
            //  Create new Fragment
            // The task fragment runs tasks like deleting multiple files
            taskFragment = new TaskFragment();
            // Add the fragment to this activity
            fragmentManager.beginTransaction().add(taskFragment, TASK_FRAGMENT_TAG).commit();
        }

        recorderFragment = (RecorderFragment) fragmentManager.findFragmentByTag(RECORDER_FRAGMENT_TAG);

        // A restored recorder fragment means the recording screen is showing, so the bar is hidden
        // to match startRecorderFragment.
        if (recorderFragment != null && recorderFragment.isAdded()) {
            actionBar.hide();
        }
        // Start and bind
        startService(new Intent(this, AudioRecordingService.class));
        // Because the service is also started, not just bound, it keeps running after onDestroy
        // unbinds, so a recording can outlast this activity.
        bindRecordingService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper returns true when it handled the result; any other result goes to the
        // default handling.
        if (!InAppBillingHelper.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu stays empty while the recorder fragment is attached; onBackStackChanged
        // rebuilds it once the entry is popped.
        if (recorderFragment == null || !recorderFragment.isAdded())
            getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe
    public void onDeleteRecordings(FromAudioListFragment.StartDeleteEvent event) {
        // Starting task
        DeleteRecordingAsyncTask task = new DeleteRecordingAsyncTask(getApplicationContext(), event.items, event.source);
        // The application context outlives this activity; the task fragment runs the task.
        taskFragment.startTask(task);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        InAppBillingHelper.getInstance().onDestroy();
        // Unbinding does not stop the service, since it was also started with startService.
        unbindRecordingService();
        if (recordingService != null) {
            recordingService.unregisterClient(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updating visibility status
        isVisible = false;
        // Unregister
        bus.unregister(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Covers a stop that arrived while this activity was paused, when onRecordingStatusUpdate
        // skipped the pop. If the service has not connected yet, nothing is done.
        if (recordingService != null && !recordingService.isRecording()) {
            removeRecorderFragment();
            actionBar.show();
        }
    }

    @Override
    public void onRecordingStatusUpdate(AudioRecordingService.RecordingStatus status) {
        if (recorderFragment != null && recorderFragment.isAdded()) {
            recorderFragment.onRecordingUpdate(status);
        }
        // Every STOPPED status restores the title and the bar, even while hidden. The pop waits
        // for visibility, and onPostResume handles it otherwise.
        if (status.state == AudioRecorder.State.STOPPED) {
            actionBar.setTitle(R.string.app_name);
            actionBar.show();
            if (isVisible)
                removeRecorderFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //  Updating visibility status
        isVisible = true;
        //  Register when this activity is visible
        //  For changes in recording activity status
        bus.register(MainActivity.this);
    }

    @Subscribe
    public void onStartRecord(RecordButtonEvent.StartRecordButtonEvent event) {
        // Until the service connects there is nothing to start or stop.
        if (recordingService == null) {
            return;
        }
        // The same button event toggles: it stops an active recording or starts a new one.
        if (recordingService.isRecording()) {
            recordingService.stopRecording();
        } else {
            int format = P.getRecordingFormat(this);
            // Read recorder configurations
            AudioRecorderConfig config = new AudioRecorderConfig(MediaRecorder.AudioSource.MIC, P.getRecordingSampleRate(this), AudioFormat.CHANNEL_IN_MONO, format,
                    getResources().getIntArray(R.array.channel_arrays));

            // The base path comes from the current time and the extension from the format. For
            // example, the AAC format gives a path ending in .m4a, while PCM and any other value
            // give .wav.
            String recordingFile = FileUtils.getExternalFilePathUsingCurrentTime(this, Constants.RECORDING_ROOT_DIR_NAME);
            switch (format) {
                case AudioRecorderConfig.AUDIO_FORMAT_PCM_WAV:
                    recordingFile += ".wav";
                    break;
                case AudioRecorderConfig.AUDIO_FORMAT_AAC_M4A:
                    recordingFile += ".m4a";
                    break;
                default:
                    recordingFile += ".wav";
                    break;
            }

            // startRecorderFragment then hides the bar and pushes the recorder screen above the
            // main fragment.
            recordingService.startRecording(config, recordingFile);
            startRecorderFragment();
        }
    }

    @Subscribe
    public void onStartSetAs(SetAsEvents.StartSetAsEvent event) {
        AddAsAsyncTask task = new AddAsAsyncTask(event.option, getResources().getString(R.string.app_name), event.item, getApplicationContext());
        // The two string resources are handed to the task fragment together with the task.
        taskFragment.startTask(task, R.string.setting_ringtone, R.string.processing);
    }

    @Subscribe
    public void onStopRecord(RecordButtonEvent.StopRecordButtonEvent event) {
        // Ignored until the service connects.
        if (recordingService == null) {
            return;
        }
        recordingService.stopRecording();
    }
}
