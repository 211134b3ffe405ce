/*
 * Keeps an ongoing notification for a recording, showing the file name, whether recording is under
 * way, and a stop action broadcast to AudioRecordingService. The service reports each
 * RecordingStatus through onRecordingStatusUpdate, which rebuilds and posts the notification only
 * on some calls. cancel removes it.
 */
package ixlevel.media.audio.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ixlevel.audio.recorder.AudioRecorder.State;
import ixlevel.media.audio.services.AudioRecordingObserver;
import ixlevel.media.audio.services.AudioRecordingService;
import ixlevel.media.audio.services.AudioRecordingService.RecordingStatus;
import ixlevel.media.audiorecorder.Constants;
import ixlevel.ui.activities.MainActivity;

public class AudioRecordingNotification implements AudioRecordingObserver {

	/**
	 * Counts calls, not clock time: each skipped call adds 60 and each post resets it to 0.
	 */
	private int timeSinceLastUpdateMillis;
	private final AudioRecordingService service;
	private final String audioFileName;
	private final long notificationCreationTimeMillis;
	private final NotificationManager notificationManager;
	private final String recordingStatusRecordingString, recordingStatusStoppedString, recordingActionStopString;
    private final static int NOTIFICATION_UPDATE_MIN_INTERVAL = 1000;

    private AudioRecordingNotification(final AudioRecordingService service, final String audioFileName) {
        recordingStatusRecordingString = service.getString(2131230863);
        recordingStatusStoppedString = service.getString(2131230864);
        recordingActionStopString = service.getString(2131230860);

        this.service = service;
        this.audioFileName = audioFileName;
        this.notificationCreationTimeMillis = System.currentTimeMillis();
        this.notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static AudioRecordingNotification createRecordingNotification(final AudioRecordingService service,
            final String audioFileName) {
        return new AudioRecordingNotification(service, audioFileName);
	}

    public void cancel() {
        notificationManager.cancel(Constants.NOTIFICATION_RECORDING_ID);
    }

    @Override
    public void onRecordingStatusUpdate(final RecordingStatus status) {
        // Starting from 0, the values 0 through 960 are skipped, 17 calls in all, and the 18th
        // call sees 1020 and posts. So the first call never posts and one call in 18 does. That
        // comes to about once a second only if calls arrive every 60 ms.
        if (timeSinceLastUpdateMillis < NOTIFICATION_UPDATE_MIN_INTERVAL) {
            timeSinceLastUpdateMillis += 60;
            return;
        }
        timeSinceLastUpdateMillis = 0;
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);
        notificationBuilder.setContentTitle(audioFileName);
        notificationBuilder.setSmallIcon(2130837625);
        // Any state other than RECORDING shows the stopped text.
        notificationBuilder.setContentText(status.state == State.RECORDING ?
                recordingStatusRecordingString : recordingStatusStoppedString);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(notificationCreationTimeMillis);

        final Intent recordingIntent = new Intent(service, MainActivity.class);
        recordingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(service, 0,
                recordingIntent, PendingIntent.FLAG_ONE_SHOT)
        );

        final Intent stopIntent = new Intent();
        stopIntent.setAction(AudioRecordingService.BROADCAST_ACTION_STOP);
        // Request code 0 with cancel-current, so each post installs a fresh stop pending intent.
        final PendingIntent stopPendingIntent = PendingIntent.getBroadcast(service, 0,
                stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.addAction(2130837624,
                recordingActionStopString, stopPendingIntent);

        // The same ID is used on each post, so it replaces the previous notification.
        notificationManager.notify(Constants.NOTIFICATION_RECORDING_ID, notificationBuilder.build());
    }
	
}
