package ixlevel.audio.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;
import java.io.RandomAccessFile;

import ixlevel.utils.assertion.Assertion;

/**
 * AudioRecorder that reads 16-bit PCM from AudioRecord on its own thread and writes it to a WAV
 * file. The header's size fields are written as 0 by prepare and filled in by stop.
 */
public class WavAudioRecorder implements AudioRecorder
{
    private static final int HEADER_SIZE = 44;
    private static final int BITS_PER_SAMPLE = 16;

    private final int audioSource;
    private final int channelConfig;
    private final int[] allSampleRates;
    private final short numberOfChannels;
    private int sampleRate;
    private String outputFilePath;
    private RandomAccessFile randomAccessWriter;
    private AudioRecord audioRecord;
    private byte[] buffer;
    private Thread recordingThread;
    private volatile long payloadBytes;
    private volatile int maxAmplitude;
    private volatile AudioRecorder.State state;

    private WavAudioRecorder(int audioSource, int sampleRateInHz, int channelConfig, int[] allSampleRates)
    {
        this.audioSource = audioSource;
        this.sampleRate = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.allSampleRates = allSampleRates;
        // Only CHANNEL_IN_STEREO records two channels. Any other value, mono included, records
        // one.
        this.numberOfChannels = (short) (channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);
        this.state = AudioRecorder.State.INITIALIZING;
    }

    public static WavAudioRecorder getInstanse(AudioRecorderConfig conf)
    {
        return new WavAudioRecorder(conf.getRecorderAudioSource(),
                conf.getRecorderSampleRateHz(),
                conf.getRecorderChannelConfig(),
                conf.getRecorderAllSampleRateHz());
    }

    @Override
    public int getBitsPerSample()
    {
        return BITS_PER_SAMPLE;
    }

    /**
     * The largest absolute sample value read since the previous call, as MediaRecorder reports
     * it.
     */
    @Override
    public int getMaxAmplitude()
    {
        final int amplitude = this.maxAmplitude;
        this.maxAmplitude = 0;
        return amplitude;
    }

    @Override
    public String getOutputFilePath()
    {
        return this.outputFilePath;
    }

    /**
     * Size of the WAV file written so far, header included.
     */
    @Override
    public long getRecordingBytes()
    {
        return HEADER_SIZE + this.payloadBytes;
    }

    /**
     * Play time of the samples written so far.
     */
    @Override
    public long getRecordingDurationMillis()
    {
        return this.payloadBytes * 1000 / ((long) this.sampleRate * this.numberOfChannels * BITS_PER_SAMPLE / 8);
    }

    @Override
    public int getRecordingFormat()
    {
        return AudioRecorderConfig.AUDIO_FORMAT_PCM_WAV;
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
        // Pausing is not supported, so this class never sets the state to PAUSED.
        return false;
    }

    /**
     * Opens AudioRecord at the configured rate, or else at the first of all the rates it accepts,
     * and writes the header. Gives READY, or ERROR when no rate works or the file can not be
     * written.
     */
    @Override
    public void prepare()
    {
        final int[] rates = new int[this.allSampleRates.length + 1];
        rates[0] = this.sampleRate;
        System.arraycopy(this.allSampleRates, 0, rates, 1, this.allSampleRates.length);
        for (int rate : rates)
        {
            final int minBufferSize = AudioRecord.getMinBufferSize(rate, this.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize <= 0)
                continue;
            final AudioRecord record = new AudioRecord(this.audioSource, rate, this.channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
            if (record.getState() == AudioRecord.STATE_INITIALIZED)
            {
                this.audioRecord = record;
                this.sampleRate = rate;
                this.buffer = new byte[minBufferSize];
                break;
            }
            record.release();
        }
        if (this.audioRecord == null)
        {
            this.state = AudioRecorder.State.ERROR;
            return;
        }
        try
        {
            this.randomAccessWriter = new RandomAccessFile(this.outputFilePath, "rw");
            writeHeader();
            this.state = AudioRecorder.State.READY;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.state = AudioRecorder.State.ERROR;
        }
    }

    /**
     * RandomAccessFile writes big-endian, so numeric fields are byte-reversed to the little-endian
     * values WAV expects. The two size fields (offsets 4 and 40) stay 0 until stop.
     */
    private void writeHeader() throws IOException
    {
        this.randomAccessWriter.setLength(0);
        this.randomAccessWriter.writeBytes("RIFF");
        this.randomAccessWriter.writeInt(0);
        this.randomAccessWriter.writeBytes("WAVE");
        this.randomAccessWriter.writeBytes("fmt ");
        this.randomAccessWriter.writeInt(Integer.reverseBytes(16));
        this.randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
        this.randomAccessWriter.writeShort(Short.reverseBytes(this.numberOfChannels));
        this.randomAccessWriter.writeInt(Integer.reverseBytes(this.sampleRate));
        this.randomAccessWriter.writeInt(Integer.reverseBytes(this.sampleRate * this.numberOfChannels * BITS_PER_SAMPLE / 8));
        this.randomAccessWriter.writeShort(Short.reverseBytes((short) (this.numberOfChannels * BITS_PER_SAMPLE / 8)));
        this.randomAccessWriter.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE));
        this.randomAccessWriter.writeBytes("data");
        this.randomAccessWriter.writeInt(0);
    }

    @Override
    public void release()
    {
        // A running recording is stopped before AudioRecord is released.
        if (this.state == AudioRecorder.State.RECORDING || this.state == AudioRecorder.State.PAUSED)
            stop();
        if (this.audioRecord != null)
            this.audioRecord.release();
        this.state = AudioRecorder.State.RELEASED;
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
        // The output file must be set before prepare. Outside INITIALIZING this call changes
        // nothing.
        if (this.state == AudioRecorder.State.INITIALIZING)
            this.outputFilePath = path;
    }

    @Override
    public void start()
    {
        Assertion.assertTrue(this.state == AudioRecorder.State.READY);
        this.audioRecord.startRecording();
        this.state = AudioRecorder.State.RECORDING;
        this.recordingThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                record();
            }
        }, "WavAudioRecorder");
        this.recordingThread.start();
    }

    /**
     * Runs on the recording thread until stop, or until AudioRecord reports an error: appends each
     * buffer read to the file and keeps the loudest sample for getMaxAmplitude.
     */
    private void record()
    {
        while (this.state == AudioRecorder.State.RECORDING)
        {
            final int count = this.audioRecord.read(this.buffer, 0, this.buffer.length);
            if (count < 0)
                break;
            int amplitude = this.maxAmplitude;
            for (int i = 0; i + 1 < count; i += 2)
            {
                amplitude = Math.max(amplitude, Math.abs((short) ((this.buffer[i] & 0xff) | (this.buffer[i + 1] << 8))));
            }
            this.maxAmplitude = amplitude;
            try
            {
                this.randomAccessWriter.write(this.buffer, 0, count);
                this.payloadBytes += count;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stopping AudioRecord ends a read in progress; the thread writes what it got and ends. Then
     * the header's sizes are filled in and the file is closed.
     */
    @Override
    public void stop()
    {
        // After release, as after a first stop, a second stop is without effect.
        if (this.state != AudioRecorder.State.STOPPED && this.state != AudioRecorder.State.RELEASED)
        {
            Assertion.assertTrue(this.state == AudioRecorder.State.RECORDING || this.state == AudioRecorder.State.PAUSED);
            this.state = AudioRecorder.State.STOPPED;
            this.audioRecord.stop();
            try
            {
                this.recordingThread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            try
            {
                this.randomAccessWriter.seek(4);
                this.randomAccessWriter.writeInt(Integer.reverseBytes(36 + (int) this.payloadBytes));
                this.randomAccessWriter.seek(40);
                this.randomAccessWriter.writeInt(Integer.reverseBytes((int) this.payloadBytes));
                this.randomAccessWriter.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
