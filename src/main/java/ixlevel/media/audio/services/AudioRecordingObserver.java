package ixlevel.media.audio.services;

/**
 * Interface for receiver of service updates for client which are listening to
 * update regarding the current recording status system.
 * 
 * @see AudioRecordingService
 */
public interface AudioRecordingObserver {

    /**
     * Gets a recording status report from the service.
     * 
     * @param status
     *            the current recording status
     */
    public void onRecordingStatusUpdate(AudioRecordingService.RecordingStatus status);
}
