package ixlevel.media.audio.services;

/**
 * {@link AudioBackgroundProcessingService} interface for other components to keep
 * track of processing status.
 */
public interface AudioBackgroundProcessObserver {

    /**
     * Receives the current batch processing status.
     * 
     * @param status
     *            the current batch processing status
     */
    public void onAudioProcessUpdate(AudioBackgroundProcessingService.BatchProcessStatus status);

    /**
     * Receives a processing error: 1 for an I/O failure, 2 for an unsupported
     * input format, 3 for a failure to gain audio focus.
     * 
     * @param error
     *            the error code
     */
    public void onProcessError(int error);
}
