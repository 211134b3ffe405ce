package ixlevel.media.audio.services;

/**
 * {@link AudioProcessingService} interface for other components to keep
 * track of processing status.
 */
public interface AudioProcessObserver {

    /**
     * Receives the current processing status.
     * 
     * @param status
     *            the current processing status
     */
    public void onAudioProcessUpdate(AudioProcessingService.ProcessStatus status);

    /**
     * Receives a processing error: 1 for an I/O failure, 2 for an unsupported
     * input format, 3 for a failure to gain audio focus.
     * 
     * @param error
     *            the error code
     */
    public void onProcessError(int error);
}
