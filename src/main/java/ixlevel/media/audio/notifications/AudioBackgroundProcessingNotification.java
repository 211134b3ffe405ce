/*
 * Shows an ongoing progress notification while a batch of audio files is processed in the
 * background. It also keeps a separate, dismissable summary of finished files. The service reports
 * each BatchProcessStatus through onAudioProcessUpdate, which posts at most once per second and
 * rebuilds the progress notification. When a status shows the current file as done, its output
 * file name is added to a set and the summary is posted again, listing every file finished so far.
 * cancel removes only the progress notification.
 */
package ixlevel.media.audio.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

import ixlevel.media.audio.services.AudioBackgroundProcessObserver;
import ixlevel.media.audio.services.AudioBackgroundProcessingService;
import ixlevel.media.audio.services.AudioBackgroundProcessingService.BatchProcessStatus;
import ixlevel.media.audiorecorder.Constants;
import ixlevel.ui.activities.MainActivity;

public class AudioBackgroundProcessingNotification implements AudioBackgroundProcessObserver {

	private final AudioBackgroundProcessingService service;
	private final String audioFileName;
    /**
     * Names of output files already reported as finished. Because it is a set, a repeated update
     * for the same file does not raise the count.
     */
    private final Set processedAudioFileNameList;
	private final long notificationCreationTimeMillis;
	private final NotificationManager notificationManager;
    private final String processingString, playbackActionStopString;
    private static final int NOTIFICATION_UPDATE_MIN_INTERVAL = 1000;
    /**
     * Starts at zero, so the first update always passes the throttle.
     */
    private long lastUpdateTimeMillis;
    /**
     * Set when the first file finishes and used as the summary's timestamp, so later completions
     * do not move it.
     */
    private long firstCompletedTimeMillis;

    private AudioBackgroundProcessingNotification(final AudioBackgroundProcessingService service,
            final String audioFileName) {
        processingString = service.getResources().getString(2131230857);
        playbackActionStopString = service.getResources().getString(2131230842);

        this.service = service;
        this.audioFileName = audioFileName;
        this.processedAudioFileNameList = new HashSet();
		notificationCreationTimeMillis = System.currentTimeMillis();
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public static AudioBackgroundProcessingNotification createNotification(
            final AudioBackgroundProcessingService service, final String audioFileName) {
        return new AudioBackgroundProcessingNotification(service, audioFileName);
	}

    /**
     * Posts the summary under its own ID, replacing the previous one. One finished file gets a
     * single-file title. Two or more switch to an inbox style: its title and number carry the
     * count, and its lines name each file in the set's iteration order, not completion order.
     */
    private void createOrUpdateProcessingCompletedNotification(final String fileName) {
        final String notificationSingleTitle = service.getResources().getString(2131230836, fileName);
        final String notificationTicker = service.getResources().getString(2131230814);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);

        processedAudioFileNameList.add(fileName);

        if (processedAudioFileNameList.size() == 1) {
            notificationBuilder.setContentTitle(notificationSingleTitle);
            firstCompletedTimeMillis = System.currentTimeMillis();
        } else {
            final String notificationBigTitle = service.getResources().getString(
                    2131230816,
                    processedAudioFileNameList.size()
            );

            notificationBuilder.setContentTitle(notificationBigTitle);
            NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle();

            bigStyle.setBigContentTitle(notificationBigTitle);
            for (Object processedFileName : processedAudioFileNameList) {
                bigStyle.addLine((String)processedFileName);
            }
            notificationBuilder.setStyle(bigStyle);

            notificationBuilder.setNumber(processedAudioFileNameList.size());
        }

        notificationBuilder.setTicker(notificationTicker);
        notificationBuilder.setWhen(firstCompletedTimeMillis);
        notificationBuilder.setSmallIcon(2130837627);
        // Tapping the summary dismisses it. The pending intent is one-shot, so it opens the main
        // activity once.
        notificationBuilder.setAutoCancel(true);
        final Intent mainIntent = new Intent(service, MainActivity.class);

        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(service, 0,
                mainIntent, PendingIntent.FLAG_ONE_SHOT)
        );
        notificationManager.notify(Constants.NOTIFICATION_BACKGROUND_PROCESSING_COMPLETED_ID, notificationBuilder.build());
    }

    /**
     * Removes only the progress notification; the completed summary stays until it is tapped or
     * dismissed.
     */
    public void cancel() {
        notificationManager.cancel(Constants.NOTIFICATION_BACKGROUND_PROCESSING_ID);
    }

    @Override
    public void onAudioProcessUpdate(final BatchProcessStatus status) {
        final long currentTimeMillis = System.currentTimeMillis();
        // Drops any update that arrives less than 1000 ms after the last one posted.
        if (currentTimeMillis - lastUpdateTimeMillis < NOTIFICATION_UPDATE_MIN_INTERVAL) {
            return;
        }

        lastUpdateTimeMillis = currentTimeMillis;
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);

        notificationBuilder.setContentTitle(audioFileName);
        notificationBuilder.setSmallIcon(2130837627);
        notificationBuilder.setWhen(notificationCreationTimeMillis);
        // The badge number shows how many files remain in the batch.
        notificationBuilder.setNumber(status.numberLeft);
        // Percent of the current file done, e.g. 250 of 1000 bytes gives 25. A zero total makes
        // the double division NaN or infinite, and the cast turns that into 0 or
        // Integer.MAX_VALUE.
        int progress = (int)(100.0 * status.currentProcessedBytes / status.currentTotalBytes);
        // There are three cases. From 1 to 99 the bar is determinate. At 0 or below, while the
        // file is still running, the bar is indeterminate. At 100 or above, or at 0 or below after
        // the file stopped, the file counts as done and its output name goes into the summary.
        if (progress > 0 && progress < 100) {
            notificationBuilder.setProgress(100, progress, false);
        } else if (progress < 100 && !status.isCurrentStopped) {
            // progress not known yet, use indeterminate progress
            notificationBuilder.setProgress(100, progress, true);
        } else {
            notificationBuilder.setProgress(100, 100, true);
            createOrUpdateProcessingCompletedNotification(status.currentOutputFileName);
        }

        notificationBuilder.setContentText(processingString);
        notificationBuilder.setOngoing(true);
        final Intent playbackIntent = new Intent(service, MainActivity.class);
        playbackIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(service, 0,
                playbackIntent, PendingIntent.FLAG_ONE_SHOT)
        );

        // Stop is sent as a broadcast. Cancel-current replaces any earlier pending intent with
        // request code 3, so the action carries this one.
        final Intent stopIntent = new Intent();
        stopIntent.setAction(AudioBackgroundProcessingService.BROADCAST_ACTION_STOP);
        final PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                service, 3, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT
        );
        notificationBuilder.addAction(2130837624,
                playbackActionStopString, stopPendingIntent);

        // Posting under the same ID replaces the earlier progress notification instead of adding
        // another.
        notificationManager.notify(Constants.NOTIFICATION_BACKGROUND_PROCESSING_ID, notificationBuilder.build());
    }

    /**
     * Errors leave both notifications as they are.
     */
    @Override
    public void onProcessError(int errorCode) {
    }

}
