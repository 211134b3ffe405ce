/*
 * Holds the recorder settings that AudioMediaRecorder.getInstance reads. Values are stored as
 * given without checks, and the sample-rate array is kept and returned by reference, so changes
 * made to it by a caller show through.
 */
package ixlevel.audio.recorder;

/**
 * Values that fit all AudioRecorder config. parameters
 */
public class AudioRecorderConfig
{

    /**
     * Codes for audioFormat. AudioMediaRecorder's switch handles only AAC_M4A, so PCM_WAV gets no
     * encoder there.
     */
    public static final int AUDIO_FORMAT_PCM_WAV  = 0;
    public static final int AUDIO_FORMAT_AAC_M4A  = 1; // Advanced Audio Coding, MPEG-4 container

    private int audioSource;
    private int sampleRateHz;
    /**
     * Compared against AudioFormat.CHANNEL_IN_STEREO; any other value means mono.
     */
    private int channelConfig;
    private int audioFormat;
    private int[] allSampleRates;

    public AudioRecorderConfig(int audioSource, int sampleRateHz, int channelConfig, int audioFormat, int[] allSampleRates)
    {
        this.audioSource = audioSource;
        this.sampleRateHz = sampleRateHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.allSampleRates = allSampleRates;
    }

    public int[] getRecorderAllSampleRateHz()
    {
        return this.allSampleRates;
    }

    public int getRecorderAudioFormat()
    {
        return this.audioFormat;
    }

    public int getRecorderAudioSource()
    {
        return this.audioSource;
    }

    public int getRecorderChannelConfig()
    {
        return this.channelConfig;
    }

    public int getRecorderSampleRateHz() { return this.sampleRateHz; }
}
