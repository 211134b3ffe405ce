/*
 * Implements AudioRecorder on Android's MediaRecorder. The constructor sets the source, encoding,
 * sample rate and channel count and leaves the state INITIALIZING. Callers then go through
 * setOutputFilePath, prepare (READY, or ERROR on IOException), start (RECORDING), stop (STOPPED)
 * and release. Pause and resume are not supported and return false. Duration is measured from the
 * nanoTime taken at start, and size is the output file's current length.
 */
package ixlevel.audio.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import ixlevel.utils.assertion.Assertion;

public class AudioMediaRecorder implements AudioRecorder
{
    private File outputFile;
    private String outputFilePath;
    private long startTime;
    private int sampleRate;
    private MediaRecorder mediaRecorder;
    private AudioRecorder.State state;

    private AudioMediaRecorder(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat)
    {
        this.sampleRate = sampleRateInHz;
        this.mediaRecorder = new MediaRecorder();
        this.mediaRecorder.setAudioSource(audioSource);
        // Only AUDIO_FORMAT_AAC_M4A sets an output format and encoder; any other value leaves both
        // unset.
        switch (audioFormat)
        {
            case AudioRecorderConfig.AUDIO_FORMAT_AAC_M4A:
                this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // 96 kbit/s.
                this.mediaRecorder.setAudioEncodingBitRate(96000);
                break;
            default:
                break;
        }
        this.mediaRecorder.setAudioSamplingRate(sampleRateInHz);
        // Two channels only for CHANNEL_IN_STEREO; any other config records one channel.
        this.mediaRecorder.setAudioChannels(channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);

        this.state = AudioRecorder.State.INITIALIZING;
    }

    public static AudioMediaRecorder getInstance(AudioRecorderConfig conf)
    {
        return new AudioMediaRecorder(conf.getRecorderAudioSource(),
                conf.getRecorderSampleRateHz(),
                conf.getRecorderChannelConfig(),
                conf.getRecorderAudioFormat());
    }

    @Override
    public int getBitsPerSample()
    {
        // A fixed value, whatever the configuration.
        return 16;
    }

    @Override
    public int getMaxAmplitude()
    {
        return this.mediaRecorder.getMaxAmplitude();
    }

    @Override
    public String getOutputFilePath()
    {
        return this.outputFilePath;
    }

    @Override
    public long getRecordingBytes()
    {
        // outputFile is set only by setOutputFilePath, so this throws NullPointerException before
        // that call.
        return this.outputFile.length();
    }

    @Override
    public long getRecordingDurationMillis()
    {
        // Converts nanoseconds to milliseconds; for example, 2,500,000,000 ns gives 2500.
        return (System.nanoTime() - startTime) / 1000000;
    }

    @Override
    public int getRecordingFormat()
    {
        // Reports AAC_M4A whatever format was configured.
        return AudioRecorderConfig.AUDIO_FORMAT_AAC_M4A;
    }

    @Override
    public int getSampleRate()
    {
        return this.sampleRate;
    }

    @Override
    public AudioRecorder.State getState()
    {
        return this.state;
    }

    @Override
    public boolean pause()
    {
        return false;
    }

    @Override
    public void prepare()
    {
        try
        {
            this.mediaRecorder.prepare();
            this.state = AudioRecorder.State.READY;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Failures show up in the state rather than as an exception; start then fails its
            // READY assertion.
            this.state = AudioRecorder.State.ERROR;
        }
    }

    @Override
    public void release()
    {
        // Stops first so MediaRecorder is not released mid-recording. The state is not changed to
        // RELEASED here.
        if (this.state == AudioRecorder.State.RECORDING || this.state == AudioRecorder.State.PAUSED)
            stop();
        this.mediaRecorder.release();
    }

    @Override
    public boolean resume()
    {
        return false;
    }

    @Override
    public void setOutputFilePath(String path)
    {
        Assertion.assertTrue(this.state == AudioRecorder.State.INITIALIZING);
        // The guard makes the call a no-op once past INITIALIZING, whatever Assertion does.
        if (this.state == AudioRecorder.State.INITIALIZING)
        {
            this.outputFilePath = path;
            this.outputFile = new File(this.outputFilePath);
            this.mediaRecorder.setOutputFile(this.outputFilePath);
        }
    }

    @Override
    public void start()
    {
        Assertion.assertTrue(this.state == AudioRecorder.State.READY);
        this.mediaRecorder.start();
        // The start time is taken after MediaRecorder.start returns.
        this.startTime = System.nanoTime();
        this.state = AudioRecorder.State.RECORDING;
    }

    @Override
    public void stop()
    {
        // A second stop returns without calling MediaRecorder.stop again.
        if (this.state != AudioRecorder.State.STOPPED)
        {
            Assertion.assertTrue(this.state == AudioRecorder.State.RECORDING || this.state == AudioRecorder.State.PAUSED);
            try {
                this.mediaRecorder.stop();
            }
            catch (IllegalStateException e)
            {
                // state errors are passed on to the caller
                throw e;
            }
            catch (RuntimeException e)
            {
                // other failures are only logged; the recorder is still marked as stopped
                e.printStackTrace();
            }
            // Reached after other runtime failures; an IllegalStateException leaves the state
            // unchanged.
            this.state = AudioRecorder.State.STOPPED;
        }
    }
}
