/*
 * Keeps one ongoing notification for an audio job run by AudioProcessingService. The job is either
 * a playback preview or processing, depending on which factory made the instance. The preview flag
 * picks the notification ID, the small icon and the status text. Both kinds carry play-or-pause
 * and stop actions sent as broadcasts, plus a tap that reopens the editor on the same file list.
 * The service reports each ProcessStatus through onAudioProcessUpdate, which posts at most once
 * per second. cancel removes the notification under the ID that matches the flag.
 */
package ixlevel.media.audio.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;

import ixlevel.media.audio.services.AudioProcessObserver;
import ixlevel.media.audio.services.AudioProcessingService;
import ixlevel.media.audio.services.AudioProcessingService.ProcessStatus;
import ixlevel.media.audiorecorder.Constants;
import ixlevel.ui.activities.EditorActivity;

public class AudioProcessingNotification implements AudioProcessObserver {

	private final AudioProcessingService service;
	private final String audioFileName;
	private final int position;
	private final int audioSource;
	/**
	 * Paths passed back unchanged in the tap intent; the entry at position must be a String.
	 */
	private final ArrayList audioFilePaths;
	/**
	 * True for a playback preview, false for processing; fixed for the life of the instance.
	 */
	private final boolean preview;
	private final long notificationCreationTimeMillis;
	private final NotificationManager notificationManager;
    private final String playbackPlayingString, playbackPausedString, playbackStoppedString,
            processingString;
    private final String playbackActionPlayString, playbackActionPauseString, playbackActionStopString;
    private static final int NOTIFICATION_UPDATE_MIN_INTERVAL = 1000;
    /**
     * Starts at zero, so the first update always posts.
     */
    private long lastUpdateTimeMillis;

    private AudioProcessingNotification(final AudioProcessingService service,
                                        final ArrayList audioFilePaths, final int position,
                                        final int audioSource, final boolean preview) {
        playbackPlayingString = service.getResources().getString(2131230849);
        playbackPausedString = service.getResources().getString(2131230848);
        playbackStoppedString = service.getResources().getString(2131230850);
        processingString = service.getResources().getString(2131230857);

        playbackActionPlayString = service.getResources().getString(2131230840);
        playbackActionPauseString = service.getResources().getString(2131230839);
        playbackActionStopString = service.getResources().getString(2131230842);

        this.service = service;
        this.audioFilePaths = audioFilePaths;
        this.position = position;
        this.audioSource = audioSource;
        // The title is the last segment of the chosen path, e.g. a path ending in clip.wav gives
        // clip.wav. An out-of-range position throws here.
        this.audioFileName = new File((String) audioFilePaths.get(position)).getName();
        this.preview = preview;
		notificationCreationTimeMillis = System.currentTimeMillis();
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public static AudioProcessingNotification createPlaybackNotification(
            final AudioProcessingService service, final ArrayList audioFilePaths,
            final int position, final int audioSource) {
		return new AudioProcessingNotification(service, audioFilePaths, position, audioSource, true);
	}

    public static AudioProcessingNotification createProcessingNotification(
            final AudioProcessingService service, final ArrayList audioFilePaths,
            final int position, final int audioSource) {
		return new AudioProcessingNotification(service, audioFilePaths, position, audioSource, false);
	}

    public void cancel() {
        // Must match the ID chosen in onAudioProcessUpdate, or the posted notification would
        // remain.
        notificationManager.cancel(preview ? Constants.NOTIFICATION_PLAYBACK_ID : Constants.NOTIFICATION_PROCESSING_ID);
    }

    @Override
    public void onAudioProcessUpdate(final ProcessStatus status) {
        final long currentTimeMillis = System.currentTimeMillis();
        // Updates that arrive within 1000 ms of the last posted one are dropped.
        if (currentTimeMillis - lastUpdateTimeMillis < NOTIFICATION_UPDATE_MIN_INTERVAL) {
            return;
        }
        lastUpdateTimeMillis = currentTimeMillis;
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);

        notificationBuilder.setContentTitle(audioFileName);
        String playStateString;
        int notificationIcon;
        // The preview text follows the player state, with paused taking precedence over stopped.
        // Processing always shows the same text whatever the state.
        if (preview) {
            notificationIcon = 2130837626;
            playStateString = status.isPaused ? playbackPausedString :
                    (status.isStopped ? playbackStoppedString : playbackPlayingString);
        } else {
            notificationIcon = 2130837627;
            playStateString = processingString;
        }
        notificationBuilder.setSmallIcon(notificationIcon);
        notificationBuilder.setContentText(playStateString);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(notificationCreationTimeMillis);
        final Intent playbackIntent = new Intent(service, EditorActivity.class);
        playbackIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping reopens the editor on the same file list, position and source. Update-current
        // puts these extras in a pending intent left by an earlier notification.
        playbackIntent.putExtra("audio_paths", audioFilePaths);
        playbackIntent.putExtra("audio_path_position", position);
        playbackIntent.putExtra("audio_source", audioSource);
        // Request code 0 with one-shot, so a tap fires the posted intent only once.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(service, 0,
                playbackIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT)
        );

        final Intent playPauseIntent = new Intent();
        PendingIntent playPausePendingIntent;
        // Paused or stopped offers play; otherwise the action is pause. Play, pause and stop use
        // request codes 1, 2 and 3, so they don't share one pending intent, and cancel-current
        // makes each carry the newest intent.
        if (status.isPaused || status.isStopped) {
            playPauseIntent.setAction(AudioProcessingService.BROADCAST_ACTION_PLAY);
            playPausePendingIntent = PendingIntent.getBroadcast(service, 1, playPauseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.addAction(2130837622, playbackActionPlayString, playPausePendingIntent);
        } else {
            playPauseIntent.setAction(AudioProcessingService.BROADCAST_ACTION_PAUSE);
            playPausePendingIntent = PendingIntent.getBroadcast(service, 2, playPauseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.addAction(2130837621, playbackActionPauseString, playPausePendingIntent);
        }
        final Intent stopIntent = new Intent();
        stopIntent.setAction(AudioProcessingService.BROADCAST_ACTION_STOP);
        final PendingIntent stopPendingIntent = PendingIntent.getBroadcast(service, 3, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.addAction(2130837624, playbackActionStopString, stopPendingIntent);
        // The same ID is used on each post, so it replaces the previous notification.
        notificationManager.notify(preview ? Constants.NOTIFICATION_PLAYBACK_ID : Constants.NOTIFICATION_PROCESSING_ID, notificationBuilder.build());
    }

    /**
     * Errors do not change the notification.
     */
    @Override
    public void onProcessError(int errorCode) {
    }
	
}
