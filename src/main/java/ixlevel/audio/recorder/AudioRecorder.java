/*
 * Common contract for recorders: format queries, lifecycle calls and a State value.
 * AudioMediaRecorder moves through INITIALIZING, READY, RECORDING and STOPPED, or to ERROR; it
 * never sets PAUSED or RELEASED.
 */
package ixlevel.audio.recorder;

public interface AudioRecorder
{
    int getBitsPerSample();
    int getMaxAmplitude();
    String getOutputFilePath();
    long getRecordingBytes();
    long getRecordingDurationMillis();
    int  getRecordingFormat();
    int  getSampleRate();
    State getState();
    boolean pause();
    void prepare();
    void release();
    boolean resume();
    void setOutputFilePath(String path);
    void start();
    void stop();

    enum State
    {
        INITIALIZING,
        READY,
        RECORDING,
        PAUSED,
        STOPPED,
        RELEASED,
        ERROR
    }
}
