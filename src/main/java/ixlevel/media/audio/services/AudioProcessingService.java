package ixlevel.media.audio.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.C;
import ixlevel.audio.processing.filter.AudioFilter;
import ixlevel.media.audio.notifications.AudioProcessingNotification;
import ixlevel.media.audiorecorder.FilterUtils;

/**
 * Foreground processing {@code Service} for playing audio recordings. The
 * service manages an {@link AudioFilter} based on interaction with the client
 * {@code Activity} and it also provides the updated playback status to the
 * client {@code Activity}.
 * <p>
 * In addition, any playback will be indicated by this service with a
 * {@link AudioProcessingNotification} to the user.
 * 
 * @see AudioProcessingNotification
 * @see AudioRecordingService
 * @see AudioFilter
 */
public class AudioProcessingService extends Service implements AudioManager.OnAudioFocusChangeListener, Handler.Callback {
    /**
     * Local binder to allow client {@code Activity} to get hold of the service.
     */
    public static class LocalBinder extends Binder {

        /**
         * See containing {@link Service} instance.
         */
        private final AudioProcessingService service;

        /**
         * Construct a new instance of a {@code LocalBinder}.
         * 
         * @param service
         *            containing {@link Service} instance
         */
        public LocalBinder(AudioProcessingService service) {
            this.service = service;
        }

        /**
         * Returns the service instance.
         * 
         * @return the service instance
         */
        public AudioProcessingService getService() {
            return service;
        }

    }

    /**
     * Playback status.
     */
    public static class ProcessStatus {

        /**
         * Instance for re-use to avoid object creation every time the status is
         * requested.
         */
        private static ProcessStatus instance;

        /**
         * Reuse and return the singleton {@code ProcessStatus} instance.
         * 
         * @return the {@code ProcessStatus} singleton instance
         */
        public static ProcessStatus getInstance() {

            // Lazily created and unsynchronized. Every observer gets this same mutable object, and
            // it is overwritten on each tick.
            if (instance == null) {
                instance = new ProcessStatus();
            }
            return instance;
        }

        /**
         * Total duration in msec.
         */
        public int duration;

        /**
         * Current playback position in msec.
         */
        public int position;

        /**
         * Current playback {@code stop} state.
         */
        public boolean isStopped;

        /**
         * Current playback {@code pause} state.
         */
        public boolean isPaused;

        /**
         * Private constructor to avoid anyone else from instantiating.
         */
        private ProcessStatus() {
        }
    }

    /**
     * A constant for internal broadcast, notifying user pressed the pause
     * button on {@link AudioProcessingNotification}.
     */
    public static final String BROADCAST_ACTION_PAUSE = "processing_broadcast_pause";

    /**
     * A constant for internal broadcast, notifying user pressed the play button
     * on {@link AudioProcessingNotification}.
     */
    public static final String BROADCAST_ACTION_PLAY = "processing_broadcast_play";

    /**
     * A constant for internal broadcast, notifying user pressed the stop button
     * for the {@link AudioFilter} being processed.
     */
    public static final String BROADCAST_ACTION_STOP = "processing_broadcast_stop";

    /**
     * Handler constant indicating progress update.
     */
    private static final int MSG_REPORT_PROGRESS = 1;

    /**
     * Interval between progress updates during the play back.
     */
    private static final int REPORT_PROGRESS_INTERVAL = 1000;

    /**
     * The audio file paths kept in case the audio filter needs to be
     * restarted.
     */
    private ArrayList audioFilePaths;

    /**
     * {@link IBinder} that is used by the client {@code Activity} to get hold
     * of a {@code Service} for interaction.
     * 
     * @see LocalBinder
     */
    private final IBinder binder = new LocalBinder(this);

    /**
     * Audio filter being played.
     */
    private AudioFilter audioFilter;

    /**
     * Pauses the current audio filter.
     */
    public void pauseFilter() {
        // No-op when no filter was ever created.
        if (audioFilter != null) {

            audioFilter.pause();
        }
    }

    /**
     * Resumes a paused audio filter, or restarts a stopped one if requested.
     * 
     * @param restartIfStopped
     *            whether to restart the filter if it is stopped
     */
    public void resumeFilter(boolean restartIfStopped) {

        // Regaining audio focus passes false, so only the notification's play button restarts a
        // stopped filter.
        if (audioFilter != null) {

            if (audioFilter.isPaused()) {

                audioFilter.resume();

            } else if (audioFilter.isStopped() && restartIfStopped) {
                // Restarts with the saved arguments. This requests audio focus again and builds a
                // new filter and notification.
                startFilter(audioFilePaths, position, type, audioSource);
            }

        }
    }

    /**
     * Filter type being currently processed.
     */
    private int type;

    /**
     * Seeks the current audio filter.
     * 
     * @param msec
     *            the position to seek to
     */
    public void seekFilter(int msec) {
        // msec is in milliseconds.
        if (audioFilter != null) {
            audioFilter.seek(msec);
        }
    }

    /**
     * The audio source passed on to the notification.
     */
    private int audioSource;

    /**
     * Index of the file being processed in {@link #audioFilePaths}.
     */
    private int position;

    /**
     * Gets a system interface for requesting audio focus.
     */
    private AudioManager audioManager;

    /**
     * Observers which have registered to the service to keep track of
     * processing status.
     */
    private final List<AudioProcessObserver> clients = new ArrayList<>();

    /**
     * The notification for the currently started audio processing task.
     */
    private AudioProcessingNotification audioProcessingNotification;

    /**
     * {@link BroadcastReceiver} for {@link AudioProcessingNotification} to send
     * pause, play and stop commands.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // TextUtils.equals tolerates a null action.
            if (TextUtils.equals(action, BROADCAST_ACTION_PAUSE)) {
                pauseFilter();
            } else if (TextUtils.equals(action, BROADCAST_ACTION_PLAY)) {
                resumeFilter(true);
            } else if (TextUtils.equals(action, BROADCAST_ACTION_STOP)) {
                stopFilter();
            }

        }

    };

    /**
     * Gets a {@link Message} {@link Handler} by the service. It's
     * responsible for reporting update processing status for previously
     * registered observers every {@link #REPORT_PROGRESS_INTERVAL} ms.
     */
    private Handler handler;

    /**
     * Unregisters and cancels the current notification.
     */
    private void removeNotification() {
        // Unregistering before cancelling may stop the service if the notification was the last
        // observer.
        unregisterClient(audioProcessingNotification);
        audioProcessingNotification.cancel();
    }

    private void sendProgressUpdateDelayed(long delayMillis) {
        handler.sendMessageDelayed(Message.obtain(handler, MSG_REPORT_PROGRESS), delayMillis);
    }

    /**
     * Requires a non-null audioFilter. Ticks are only posted after one was created.
     */
    private void updateProcessStatus() {
        ProcessStatus status = ProcessStatus.getInstance();
        status.position = audioFilter.getPositionInMillis();
        status.duration = audioFilter.getInputDurationInMillis();
        status.isStopped = audioFilter.isStopped();

        status.isPaused = audioFilter.isPaused();

        for (int i = 0, size = clients.size(); i < size; i++) {

            clients.get(i).onAudioProcessUpdate(status);
        }
    }

    /**
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Ticks keep running while the filter is paused or finished on its own. Only stopFilter
        // removes them.
        switch (msg.what) {
        case MSG_REPORT_PROGRESS:

            /*
             * Report current processing status and schedule the next update.
             */
            updateProcessStatus();

            sendProgressUpdateDelayed(REPORT_PROGRESS_INTERVAL);

            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Indicates whether the audio filter is currently paused or not. This is
     * done by looking first to see if an audio filter is running and, if so, is
     * it currently paused.
     * 
     * @return {@code true} if the service is paused, {@code false} otherwise
     */
    public boolean isPaused() {
        // With no filter, the service reports both paused and stopped.
        return audioFilter == null ? true : audioFilter.isPaused();
    }

    /**
     * Indicates whether the audio filter has been stopped or not. This is done
     * by looking first to see if an audio filter is running and, if so, return its
     * current status.
     * 
     * @return {@code true} if the audio filter is stopped, {@code false}
     *         otherwise
     */
    public boolean isStopped() {
        return audioFilter == null ? true : audioFilter.isStopped();
    }

    /**
     * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
     */
    public void onAudioFocusChange(int focusChange) {
        // Transient loss pauses, permanent loss stops and abandons focus, and gain resumes only a
        // paused filter. Other values, such as ducking, are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pauseFilter();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            resumeFilter(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopFilter();
        }
    }

    /**
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {

        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Ticks and receiver callbacks both run on the main thread.
        handler = new Handler(Looper.getMainLooper(), this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION_PAUSE);
        filter.addAction(BROADCAST_ACTION_PLAY);
        filter.addAction(BROADCAST_ACTION_STOP);
        // From Android 13, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }

    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // A filter still playing stops, with its ticks, notification and audio focus.
        stopFilter();
        clients.clear();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Forwards the error to the registered observers.
     * 
     * @see ixlevel.media.audio.services.AudioProcessObserver#onProcessError(int)
     */
    public void onProcessError(int error) {
        for (int i = 0, size = clients.size(); i < size; i++) {

            clients.get(i).onProcessError(error);

        }
    }

    /**
     * Registers a new {@link AudioProcessObserver} for processing status
     * updates.
     * 
     * @param client
     *            client component to register in order to receive status
     *            updates
     * @see AudioProcessObserver
     */
    public void registerClient(AudioProcessObserver client) {
        clients.add(client);
    }
    
    

    /**
     * Initiate or restart audio filter after gaining audio focus.
     * 
     * @param audioFilePaths
     *            paths of the audio files
     * @param position
     *            index of the file to process
     * @param type
     *            the filter type
     * @param audioSource
     *            the audio source passed on to the notification
     */
    public void startFilter(ArrayList audioFilePaths, int position, int type, int audioSource) {

        // Only on a granted focus request are the arguments saved and a filter created. Otherwise
        // error 3 is reported and the previous state is left as is.
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        
        
        // Saved so that resumeFilter can restart the same file.
        this.audioFilePaths = audioFilePaths;
        this.position = position;
        this.type = type;
        this.audioSource = audioSource;

        try {
            // The list must hold Strings and position must be a valid index. Otherwise get or the
            // cast throws.
            audioFilter = FilterUtils.createAudioFilter((String) audioFilePaths.get(position), null, type);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the earlier filter's notification, ticks and the focus just asked for
            // go, and no new ones are posted.
            stopFilter();
            audioFilter = null;
            // I/O failure
            onProcessError(C.Error.IO_ERROR);
        } catch (UnsupportedFormatException e) {
            e.printStackTrace();
            stopFilter();
            audioFilter = null;
            // unsupported input format
            onProcessError(C.Error.FORMAT_NOT_SUPPORTED);

        }

        if (audioFilter != null) {

            // isPreview selects the playback notification instead of the processing one.
            startNofitication(this.audioFilePaths, position, audioFilter.isPreview());

            audioFilter.start();

            // The first status is sent immediately, then every REPORT_PROGRESS_INTERVAL ms.
            sendProgressUpdateDelayed(0);

        }
        
        }else{
            // audio focus not granted
            onProcessError(C.Error.NO_AUDIO_FOCUS);
        }

    }

    public void startNofitication(ArrayList files, int position, boolean isPlayback) {
        // The old notification is unregistered first, so only the newest one receives updates.
        if (audioProcessingNotification!=null){
            unregisterClient(audioProcessingNotification);
        }

        if (isPlayback) {

            audioProcessingNotification = AudioProcessingNotification.createPlaybackNotification(this, files, position, audioSource);

        } else {

            audioProcessingNotification = AudioProcessingNotification.createProcessingNotification(this, files, position, audioSource);

        }

        registerClient(audioProcessingNotification);
    }

    /**
     * Stop audio filter completely.
     */
    public void stopFilter() {

        // Focus is abandoned even with no filter. The stopped status reaches the notification
        // before it is cancelled.
        audioManager.abandonAudioFocus(this);

        if (audioFilter != null) {

            audioFilter.stop();

            updateProcessStatus();

            removeNotification();

        }

        handler.removeMessages(MSG_REPORT_PROGRESS);
    }

    /**
     * Removes the registered {@link AudioProcessObserver} from the observers
     * of this service, and stops the service when none is left.
     * 
     * @param client
     *            client component to unregister
     * @see AudioProcessObserver
     */
    public void unregisterClient(AudioProcessObserver client) {
        clients.remove(client);

        if (clients.isEmpty()) {

            // stopSelf ends the started state, but bound components keep the service alive.
            stopSelf();
        }

    }

}
