/*
 * Runs audio recording as a bound service that clients reach through LocalBinder and follow by
 * registering AudioRecordingObserver instances. startRecording picks a recorder from the config
 * format, starts it, shows a notification that is itself registered as an observer, and schedules
 * a tick on the main-thread handler. Each tick fills the shared RecordingStatus, pushes it to
 * every observer in order and schedules the next tick 500 ms later. stopRecording cancels the
 * ticks, pushes one final status, stores the file's metadata through DatabaseExecutor, releases
 * the recorder and removes the notification. Broadcast actions received in-app call the same stop,
 * pause and resume methods, and unregistering the last observer stops the service.
 */
package ixlevel.media.audio.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.DatabaseExecutor;
import ixlevel.audio.recorder.AudioMediaRecorder;
import ixlevel.audio.recorder.AudioRecorder;
import ixlevel.audio.recorder.AudioRecorderConfig;
import ixlevel.audio.recorder.WavAudioRecorder;
import ixlevel.media.audio.notifications.AudioRecordingNotification;

/**
 * Service with builtin notification handler to support audio recording.
 */

public class AudioRecordingService extends Service implements Handler.Callback {

	/**
	 * Action strings for the receiver registered in onCreate, which maps each one to the public
	 * method of the same name.
	 */
	public static final String BROADCAST_ACTION_STOP = "broadcast_recording_stop";

	public static final String BROADCAST_ACTION_PAUSE = "broadcast_recording_pause";

	public static final String BROADCAST_ACTION_RESUME = "broadcast_recording_resume";

	/**
	 * What code for the periodic status tick; stopRecording removes pending messages with this
	 * code to end the tick chain.
	 */
	private static final int MSG_REPORT_PROGRESS = 0x01;

	/**
	 * Delay in milliseconds between ticks, so observers get about two updates a second while
	 * recording.
	 */
	public static final int REPORT_PROGRESS_INTERVAL = 500;

	/**
	 * Returned for every bind; callers use getService() to get this instance and call its methods
	 * directly.
	 */
	private final IBinder binder = new LocalBinder(this);

	/**
	 * Created in onCreate on the main looper, so ticks and every observer callback run on the main
	 * thread.
	 */
	private Handler handler;

	/**
	 * Observers in registration order; add does no duplicate check, so one observer added twice is
	 * called twice per update.
	 */
	private final List<AudioRecordingObserver> clients = new ArrayList<>();

	/**
	 * Null until the first startRecording; each start replaces it, and stopRecording releases it
	 * without setting it back to null.
	 */
	private AudioRecorder recorder;

	/**
	 * Both the visible notification and an entry in clients, so it gets the same status updates as
	 * any other observer.
	 */
	private AudioRecordingNotification audioRecordingNotification;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// TextUtils.equals accepts a null action, which matches no branch and is ignored.
			if (TextUtils.equals(action, BROADCAST_ACTION_STOP)) {
				stopRecording();
			} else if (TextUtils.equals(action, BROADCAST_ACTION_RESUME)) {
				resumeRecording();
			} else if (TextUtils.equals(action, BROADCAST_ACTION_PAUSE)) {
				pauseRecording();
			}

		}

	};

	/**
	 * Unregistering comes first because unregisterClient calls stopSelf when this was the only
	 * observer; cancel then still runs.
	 */
	private void removeNotification() {
		unregisterClient(audioRecordingNotification);
		audioRecordingNotification.cancel();
	}

	private void sendProgressUpdateDelayed() {
		handler.sendMessageDelayed(Message.obtain(handler, MSG_REPORT_PROGRESS),REPORT_PROGRESS_INTERVAL);
	}

	/**
	 * Drops the previous notification from clients so only the current one gets updates; the title
	 * is the file's last path segment, e.g. "/x/rec/a.wav" gives "a.wav".
	 */
	private void startNofitication(String audioOutputPath) {
		if (audioRecordingNotification != null)
			unregisterClient(audioRecordingNotification);
		audioRecordingNotification = AudioRecordingNotification.createRecordingNotification(
				this, new File(audioOutputPath).getName());
		registerClient(audioRecordingNotification);
	}

	private void updateRecordingStatus() {

		// One shared object that every update overwrites, so an observer that needs old values
		// must copy them before the next tick.
		RecordingStatus recordingStatus = RecordingStatus.getInstance();

		recordingStatus.amplitude = recorder.getMaxAmplitude();
		recordingStatus.sampleRate = recorder.getSampleRate();
		recordingStatus.recordingFormat = recorder.getRecordingFormat();
		recordingStatus.bitsPerSample = recorder.getBitsPerSample();
		recordingStatus.recordingTime = recorder.getRecordingDurationMillis();
		recordingStatus.recordingBytes = recorder.getRecordingBytes();
		recordingStatus.outputAudioPath = recorder.getOutputFilePath();
		recordingStatus.state = recorder.getState();

		for (int i = 0, n = clients.size(); i < n; i++) {

			AudioRecordingObserver ob = clients.get(i);

			ob.onRecordingStatusUpdate(recordingStatus);

		}
	}

	public AudioRecorder.State getRecordingState() {
		// With no recorder yet, RELEASED is reported so callers need no null check.
		return recorder == null ? AudioRecorder.State.RELEASED : recorder
				.getState();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any other what code is ignored but still reported as handled by returning true.
		switch (msg.what) {
		case MSG_REPORT_PROGRESS:
			// Update first, then reschedule, so the chain runs until stopRecording removes the
			// pending message.
			updateRecordingStatus();
			sendProgressUpdateDelayed();
			break;
		}
		return true;
	}

	/**
	 * Only RECORDING counts; any other recorder state returns false, which makes stopRecording
	 * return early.
	 */
	public boolean isRecording() {
		return recorder != null
				&& recorder.getState() == AudioRecorder.State.RECORDING;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		handler = new Handler(Looper.getMainLooper(), this);

		IntentFilter filter = new IntentFilter();

		filter.addAction(BROADCAST_ACTION_STOP);
		filter.addAction(BROADCAST_ACTION_PAUSE);
		filter.addAction(BROADCAST_ACTION_RESUME);

		// On API 33 and later the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out;
		// earlier versions lack this overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, filter);
		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// A recording still running is stopped and kept, which also ends its ticks.
		stopRecording();

		// Cleared after stopRecording, because its removeNotification still works on this list.
		clients.clear();

		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcastReceiver);

	}

	public void pauseRecording() {

	}

	public void registerClient(AudioRecordingObserver ob) {
		clients.add(ob);
	}

	public void resumeRecording() {

	}

	public void startRecording(AudioRecorderConfig config, String outputPath) {

		// format 0 records to WAV, anything else goes through the media recorder
		if (config.getRecorderAudioFormat() == AudioRecorderConfig.AUDIO_FORMAT_PCM_WAV) {
			recorder = WavAudioRecorder.getInstanse(config);
		} else {
			recorder = AudioMediaRecorder.getInstance(config);
		}

		// Output path is set before prepare and prepare before start; the notification and first
		// tick follow only once start returns.
		recorder.setOutputFilePath(outputPath);
		recorder.prepare();
		recorder.start();

		startNofitication(outputPath);

		// First status update arrives 500 ms after start.
		sendProgressUpdateDelayed();
	}

	public void stopRecording() {

		// A stop with no recording running, before the first or after a stop, does nothing.
		if (!isRecording())
			return;

		// Pending ticks are removed before stop, so only the direct update below runs after the
		// recorder stops.
		handler.removeMessages(MSG_REPORT_PROGRESS);

		recorder.stop();

		// One last push so observers see the stopped state and the final duration and byte count.
		updateRecordingStatus();

		AudioRecordMetadata meta = new AudioRecordMetadata();

		File outputFile = new File(recorder.getOutputFilePath());

		meta.filePath = outputFile.getAbsolutePath();
		meta.fileName = outputFile.getName();
		// Read after stop, so the size is of the finished file; File.length gives 0 if the file is
		// missing.
		meta.fileSizeInBytes = outputFile.length();
		meta.recordLengthInMillis = recorder.getRecordingDurationMillis();
		// Time of stopping, not of starting.
		meta.recordTimestampMillis = System.currentTimeMillis();
		meta.recordSampleRate = recorder.getSampleRate();

        // All metadata is read from the recorder before release on the next step.
        DatabaseExecutor.getInstance(getApplicationContext()).addRecord(meta);

		recorder.release();

		// Last, since removing the notification can call stopSelf.
		removeNotification();
	}

	public void unregisterClient(AudioRecordingObserver ob) {

		// Removes the first equal entry only; an absent observer changes nothing, but the empty
		// check below still runs.
		clients.remove(ob);

		// The notification counts as an observer, so the service is not stopped by this check
		// while its notification is registered.
		if (clients.isEmpty())
			stopSelf();
	}

	public static class LocalBinder extends Binder {

		final AudioRecordingService service;

		public LocalBinder(AudioRecordingService service) {
			super();
			this.service = service;
		}

		public AudioRecordingService getService() {
			return service;
		}
	}

	/**
	 * Mutable status holder; getInstance creates one lazily and returns it to every caller, with
	 * no locking, matching use from the main thread here.
	 */
	public static class RecordingStatus {

		private static RecordingStatus instance;

		public int amplitude;

		public int sampleRate;

		public int recordingFormat;

		public int bitsPerSample;

		public long recordingTime;

		public long recordingBytes;

		public String outputAudioPath;

		public AudioRecorder.State state;

		private RecordingStatus() {
		}

		public static RecordingStatus getInstance() {
			if (instance == null)
				instance = new RecordingStatus();
			return instance;
		}
	}
}
