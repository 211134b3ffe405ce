package ixlevel.media.audio.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.C;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.processing.filter.AudioFilter;
import ixlevel.media.audio.notifications.AudioBackgroundProcessingNotification;
import ixlevel.media.audiorecorder.FilterUtils;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.serialization.persist.DirectoryCacheSet;
import ixlevel.utils.log.L;
import ixlevel.utils.ui.ToastManager;

/**
 * Background processing {@link Service} to allow enqueuing multiple audio filter
 * commands for processing.
 * 
 * @see AudioProcessingService
 */
public class AudioBackgroundProcessingService extends Service implements Handler.Callback {
    /**
     * Local binder to allow client {@code Activity} to get hold of the service.
     */
    public static class LocalBinder extends Binder {

        /**
         * See containing {@link Service} instance.
         */
        private final AudioBackgroundProcessingService service;

        /**
         * Construct a new instance of a {@code LocalBinder}.
         * 
         * @param service
         *            containing {@link Service} instance
         */
        public LocalBinder(AudioBackgroundProcessingService service) {
            this.service = service;
        }

        /**
         * Returns the service instance.
         * 
         * @return the service instance
         */
        public AudioBackgroundProcessingService getService() {
            return service;
        }

    }

    /**
     * One queued batch command, filled in by AudioBackgroundProcessingServiceHelper. The service
     * only reads it and drops it from the queue once its filter ends or its input is rejected.
     */
    public static final class ProcessingCommand {
        public int filterType;
        public String inputFilePath;
        public String outputFilePath;

        public long timestamp;
    }

    /**
     * Batch processing status.
     */
    public static class BatchProcessStatus {

        /**
         * Instance for re-use to avoid object creation every time the status is
         * requested.
         */
        private static BatchProcessStatus instance;

        /**
         * Reuse and return the singleton {@code BatchProcessStatus} instance.
         * 
         * @return the {@code BatchProcessStatus} singleton instance
         */
        public static BatchProcessStatus getInstance() {

            // Lazily created and unsynchronized. Every observer receives this same mutable object,
            // and it is overwritten on each tick, so copy any field you need to keep.
            if (instance == null) {
                instance = new BatchProcessStatus();
            }
            return instance;
        }

        /**
         * Private constructor to avoid anyone else from instantiating.
         */
        private BatchProcessStatus() {
        }

        /**
         * Byte counts refer to the raw input of the current filter. numberLeft includes the
         * command still being processed.
         */
        public String currentOutputFileName;
        public int currentProcessedBytes;
        public int currentTotalBytes;
        public boolean isCurrentStopped;
        public int numberLeft;
    }

    /**
     * A constant for internal broadcast, notifying user pressed the stop button
     * for the current commands being processed.
     */
    public static final String BROADCAST_ACTION_STOP = "background_processing_broadcast_stop";

    /**
     * Handler constant indicating progress update.
     */
    private static final int MSG_REPORT_PROGRESS = 1;

    /**
     * Interval between progress updates during processing.
     */
    private static final int REPORT_PROGRESS_INTERVAL = 1000;

    /**
     * {@link IBinder} that is used by the client {@code Activity} to get hold
     * of a {@code Service} for interaction.
     * 
     * @see LocalBinder
     */
    private final IBinder binder = new LocalBinder(this);

    /**
     * Filter being processing for which its callback methods will be called.
     */
    private AudioFilter currentFilter;

    /**
     * Cache structure holding enqueued audio filter commands for processing, in
     * chronological order.
     */
    private DirectoryCacheSet filterCache;

    /**
     * Observers which have registered to the service to keep track of
     * processing status.
     */
    private final List<AudioBackgroundProcessObserver> clients = new ArrayList<>();

    /**
     * The notification for the currently started audio processing task.
     */
    private AudioBackgroundProcessingNotification notification;

    /**
     * {@link BroadcastReceiver} for {@link AudioBackgroundProcessingNotification}
     * to send stop command.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // TextUtils.equals tolerates a null action, so an intent without one is ignored.
            if (TextUtils.equals(action, BROADCAST_ACTION_STOP)) {
                stopCurrentFilter();
            }

        }

    };

    /**
     * Current processing command.
     */
    private ProcessingCommand currentCommand;

    /**
     * Gets a {@link Message} {@link Handler} by the service. It's
     * responsible for reporting update processing status for previously
     * registered observers every {@link #REPORT_PROGRESS_INTERVAL} ms.
     */
    private Handler handler;

    /**
     * @return whether the command's input file is set and exists
     */
    private boolean checkInputFile(ProcessingCommand command) {
        // A null path and a missing file both yield false, and maybeStartProcessing then drops the
        // command without reporting an error.
        return command.inputFilePath != null && new File(command.inputFilePath).exists();
    }

    /**
     * Acts only once the whole queue is drained, so one notification covers the batch.
     * Unregistering the notification may stop the service if it was the last observer.
     */
    private void maybeRemoveNotification() {
        if (filterCache.isEmpty()) {
            L.d("remove notification");
            unregisterClient(notification);
            notification.cancel();
            notification = null;

        }

    }

    /**
     * Does nothing while the current filter is still running. isStopped true means the user
     * stopped it, so the partial output is deleted. False means it ran to the end, so the output
     * is registered in MediaStore.
     */
    private void maybeRemoveProcessed(boolean isStopped) {
        if (currentFilter != null && currentFilter.isStopped()) {
            File f = new File(currentFilter.getOutputFilePath());
            if (isStopped) {
                if (f.exists()) {
                    f.delete();
                }
            } else {
                AudioRecordMetadata audioRecordMetadata = new AudioRecordMetadata();
                audioRecordMetadata.filePath = f.getAbsolutePath();
                audioRecordMetadata.fileName = f.getName();
                audioRecordMetadata.fileSizeInBytes = f.length();
                audioRecordMetadata.recordLengthInMillis = currentFilter.getOutputDurationInMillis();
                audioRecordMetadata.recordTimestampMillis = System.currentTimeMillis();
                audioRecordMetadata.recordSampleRate = currentFilter.getOutputSampleRate();

                ContentValues values = new ContentValues();

                values.put(MediaStore.MediaColumns.DATA, audioRecordMetadata.filePath);
                values.put(MediaStore.MediaColumns.TITLE, audioRecordMetadata.fileName);
                values.put(MediaStore.MediaColumns.SIZE, audioRecordMetadata.fileSizeInBytes);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, audioRecordMetadata.fileName);
                // DATE_ADDED is in seconds while currentTimeMillis is in milliseconds. For
                // example, 12,345 ms becomes 12 s after integer division.
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Audio.Media.DURATION, audioRecordMetadata.recordLengthInMillis);

                // Picks the internal or external audio table that matches the path's storage
                // volume.
                Uri base = MediaStore.Audio.Media.getContentUriForPath(audioRecordMetadata.filePath);

                Uri newUri = getContentResolver().insert(base, values);

                // A failed insert is only logged. The command is still removed below, so it is not
                // retried.
                if (newUri == null) {
                    L.e("failed to insert file to media store: " + audioRecordMetadata.filePath);
                }

            }

            // Clearing the filter first makes this branch run once per filter and lets
            // maybeStartProcessing pick the next command.
            currentFilter = null;

            // currentCommand is still the command whose filter just stopped, because it is
            // replaced only when the next one starts.
            filterCache.remove(currentCommand);

            maybeRemoveNotification();

        }

    }

    /**
     * The notification is created only for the first command of a batch and is named after that
     * command's output file. Later commands reuse it.
     */
    private void maybeStartNofitication(String outputFilePath) {
        if (notification == null) {

            notification = AudioBackgroundProcessingNotification.createNotification(this, new File(outputFilePath).getName());
            registerClient(notification);
        }

    }

    /**
     * Registers a new {@link AudioBackgroundProcessObserver} for processing
     * status updates.
     * 
     * @param client
     *            client component to register in order to receive status
     *            updates
     * @see AudioBackgroundProcessObserver
     */
    private void registerClient(AudioBackgroundProcessObserver client) {
        clients.add(client);
    }

    private void sendProgressUpdateDelayed(long delayMillis) {
        handler.sendMessageDelayed(Message.obtain(handler, MSG_REPORT_PROGRESS), delayMillis);

    }

    private void stopAllFilters() {
        if (currentFilter != null && !currentFilter.isStopped()) {
            currentFilter.stop();

            updateProcessStatus();

            maybeRemoveNotification();

            handler.removeMessages(MSG_REPORT_PROGRESS);

            filterCache.clear();

        }

    }

    /**
     * Stops the currently processing audio.
     */
    /* package */final void stopCurrentFilter() {

        // Only a running filter is stopped. Status is reported before its output is deleted and
        // its command dropped. Remaining commands start on the next tick.
        if (currentFilter != null && !currentFilter.isStopped()) {
            currentFilter.stop();

            updateProcessStatus();
            maybeRemoveProcessed(true);

        }

    }

    /**
     * Removes the registered {@link AudioBackgroundProcessObserver} from the
     * observers of this service, and stops the service when none is left.
     * 
     * @param client
     *            client component to unregister
     * @see AudioBackgroundProcessObserver
     */
    private void unregisterClient(AudioBackgroundProcessObserver client) {
        // The batch notification counts as an observer. stopSelf ends the started state, but the
        // service stays alive while a component is still bound.
        clients.remove(client);

        if (clients.isEmpty()) {

            stopSelf();
        }

    }

    /**
     * Requires a non-null currentFilter.
     */
    private void updateProcessStatus() {
        BatchProcessStatus status = BatchProcessStatus.getInstance();
        status.numberLeft = filterCache.size();
        status.currentOutputFileName = currentFilter.getOutputFileName();
        status.currentTotalBytes = currentFilter.getRawInputBytes();
        status.currentProcessedBytes = currentFilter.getPositionInBytes();
        // A stopped filter may report one byte short of the total; snap it so progress reads
        // complete. For example, total 1000, position 999, stopped gives 1000.
        if (status.currentProcessedBytes == status.currentTotalBytes - 1 && currentFilter.isStopped()) {
            status.currentProcessedBytes = status.currentTotalBytes;
        }

        status.isCurrentStopped = currentFilter.isStopped();

        // The size is read once, so observers must not register or unregister from inside the
        // callback.
        for (int i = 0, size = clients.size(); i < size; i++) {

            clients.get(i).onAudioProcessUpdate(status);
        }
    }

    /**
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Order matters here. The status is reported before the finished filter is reaped, so
        // observers see its final stopped state. The next tick is scheduled before starting a new
        // filter, which cancels it and posts an immediate one instead. If reaping empties the
        // queue, the next tick sees it empty and stops the chain.
        switch (msg.what) {
        case MSG_REPORT_PROGRESS:
            if (filterCache.isEmpty()) {

                handler.removeMessages(MSG_REPORT_PROGRESS);

            } else {

                // the current filter may already have been stopped and removed
                if (currentFilter != null) {
                    updateProcessStatus();
                }

                sendProgressUpdateDelayed(REPORT_PROGRESS_INTERVAL);

                maybeRemoveProcessed(false);

                maybeStartProcessing();

            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * @return if we are starting processing filter task after check
     */
    public boolean maybeStartProcessing() {

        // A no-op while a filter is running. Otherwise the head of the queue is started, and
        // commands that fail are dropped one by one. Each dropped command adds a level of
        // recursion. A filter that has ended is left for the pending tick to report and reap, so
        // its command does not stay queued to run again.
        boolean start = false;

        if (currentFilter == null || (currentFilter.isStopped() && !handler.hasMessages(MSG_REPORT_PROGRESS))) {

            if (!filterCache.isEmpty()) {

                currentCommand = (ProcessingCommand) filterCache.getFirstMember();

                if (!checkInputFile(currentCommand)) {
                    filterCache.remove(currentCommand);

                    // start is still false, so this returns the recursive result.
                    return start|= maybeStartProcessing();

                }

                try {
                    currentFilter = FilterUtils.createAudioFilter(currentCommand.inputFilePath, currentCommand.outputFilePath,
                            currentCommand.filterType);
                } catch (IOException e) {
                    e.printStackTrace();
                    currentFilter = null;
                    // I/O failure
                    onProcessError(C.Error.IO_ERROR);

                    filterCache.remove(currentCommand);

                    return start|= maybeStartProcessing();
                } catch (UnsupportedFormatException e) {
                    e.printStackTrace();
                    currentFilter = null;
                    // unsupported input format
                    onProcessError(C.Error.FORMAT_NOT_SUPPORTED);

                    filterCache.remove(currentCommand);

                    return start|= maybeStartProcessing();

                }

                if (currentFilter != null) {
                    currentFilter.start();

                    maybeStartNofitication(currentCommand.outputFilePath);

                    // Pending ticks are removed before posting an immediate one, so only a single
                    // tick chain runs.
                    handler.removeMessages(MSG_REPORT_PROGRESS);

                    sendProgressUpdateDelayed(0);

                    start = true;

                }

            } else {
                // Queue is empty: stop ticking.
                handler.removeMessages(MSG_REPORT_PROGRESS);

            }

        }

        return start;
    }

    /**
     * Observers include the batch notification, so the service keeps running while a batch is in
     * progress.
     */
    public void maybeStopService() {
        if (clients.isEmpty()) {
            stopSelf();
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

        // Ticks run on the main thread, as do receiver callbacks registered without a handler, so
        // these fields are not touched concurrently from those two sources.
        handler = new Handler(Looper.getMainLooper(), this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION_STOP);
        // From Android 13, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }

        // The queue is shared through Globals with AudioBackgroundProcessingServiceHelper, which
        // adds commands directly to it.
        filterCache = Globals.getInstance(this).getBackgroundProcessingSet();

    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Unregisters the receiver registered in onCreate. The pair must stay balanced.
        clients.clear();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Shows a toast for the error and forwards it to the registered observers.
     * 
     * @see ixlevel.media.audio.services.AudioBackgroundProcessObserver#onProcessError(int)
     */
    public void onProcessError(int error) {
        // Codes follow AudioBackgroundProcessObserver. Unknown codes get no toast but are still
        // forwarded.
        switch (error) {
        case C.Error.IO_ERROR:
            ToastManager.getInstance().showLongToast(this, R.string.message_batch_processing_failure_io);
            break;
        case C.Error.FORMAT_NOT_SUPPORTED:
            ToastManager.getInstance().showLongToast(this, R.string.message_batch_processing_failure_unsupported_input);

            break;
        case C.Error.NO_AUDIO_FOCUS:
            ToastManager.getInstance().showLongToast(this, R.string.message_batch_processing_failure_audiofocus);

            break;

        default:
            break;
        }
        for (int i = 0, size = clients.size(); i < size; i++) {

            clients.get(i).onProcessError(error);

        }

    }

}
