package ixlevel.audio.processing.processors;

import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.C;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.audio.source.DecodingAudioInput;
import ixlevel.audio.source.RandomAccessFileInputStream;
import ixlevel.audio.source.RawAudioFileInput;
import ixlevel.audio.source.RawAudioInput;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.log.L;

/**
 * Main loop for dispatching audio events to AudioProcessor's. Runs the DSP
 * chain. Reads audio via a RawAudioInput object and delegates it as
 * float[]'es to AudioProcessor objects.
 *
 * <p>
 * AudioDispatcher can decode multiple audio files in a sequential manner. For example when a playlist of mp3 files needs to be analyzed.
 * Files ending in "wav" are read as raw audio, all other files are decoded.
 * </p>
 */
public final class AudioDispatcher implements Runnable, RawAudioInput.Listener {
    /**
     * The default audio buffer size.
     */
    private static final int DEFAULT_AUDIO_BUFFER_SIZE = 2048;

    /**
     * The byte overlap between consecutive buffers.
     */
    private int byteOverlap;

    /**
     * The number of bytes to advance between two buffers.
     */
    private int byteStepSize;

    /**
     * The overlap between consecutive buffers, in floats.
     */
    private int floatOverlap;

    /**
     * The number of floats to advance between two buffers.
     */
    private int floatStepSize;

    /**
     * True if the task should be paused, false otherwise.
     */
    private volatile boolean paused;

    /**
     * The content of seekToMs will seek to a certain offset relative of the beginning of the stream when the dispatcher
     * is running.
     */
    private volatile long seekToMs = -1;

    /**
     * True if the task should be stopped, false otherwise.
     */
    private volatile boolean stopped;

    /**
     * Contains the raw audio data.
     */
    private byte[] audioByteBuffer;

    /**
     * Contains the raw audio data, converted to floats.
     */
    private float[] audioFloatBuffer;

    /**
     * The converter of this dispatcher.
     */
    private final AudioFloatConverter converter;

    /**
     * An AudioInput object. Reads data from a source of audio.
     */
    private RawAudioInput audioInputStream;

    private final List<String> audioInputFilePathList = new ArrayList<>();

    /**
     * Keeps the position of the next file which will be processed in audioInputFilePathList.
     */
    private int audioInputFileIndex;

    /**
     * The raw AudioFormat of the audio to decode.
     */
    private AudioMediaFormat inputRawAudioFormat;

    /**
     * Current position of the stream, in bytes.
     */
    private int bytePosition;

    /**
     * Audio buffer state information.
     */
    private final AudioChunk audioChunk;

    /**
     * A list of registered audioProcessors. These objects receive floats from
     * the audioInputStream and can do their thing.
     */
    private final List<AudioProcessor> audioProcessors;

    /**
     * Construct a new audio dispatcher from an asset file descriptor.
     *
     * @param afd            The asset holding the audio to decode.
     * @param audioBufferSize The size of the buffer defines how much samples are processed
     *                       in one step. Common values are 1024,2048.
     * @param bufferOverlap  How much consecutive buffers overlap (in samples). Half of the
     *                       AudioBufferSize is common (512, 1024) for an FFT.
     */
    private AudioDispatcher(final AssetFileDescriptor afd, final int audioBufferSize, final int bufferOverlap) throws IOException, UnsupportedFormatException {
        audioInputStream = new DecodingAudioInput(afd);
        audioProcessors = new ArrayList<>();

        inputRawAudioFormat = audioInputStream.getMediaFormat();
        if (inputRawAudioFormat == null) {
            audioInputStream.close();
            throw new UnsupportedFormatException(C.ErrorMessage.ERROR_FORMAT_NOT_SUPPORTED);
        }

        converter = AudioFloatConverter.getConverter(inputRawAudioFormat);
        audioChunk = new AudioChunk();

        init(audioBufferSize, bufferOverlap);
    }


    /**
     * Requires a non-empty list. The first file is opened at once and the index then points at the
     * next file to open.
     */
    private AudioDispatcher(final ArrayList<String> filePathList, final int audioBufferSize, final int bufferOverlap) throws IOException, UnsupportedFormatException {
        Assertion.assertTrue(filePathList != null && !filePathList.isEmpty());

        audioInputFilePathList.addAll(filePathList);

        final String firstFile = filePathList.get(audioInputFileIndex);

        // The check is case-insensitive and needs no dot, so any path ending in "wav" or "WAV" is
        // read as raw audio; everything else is decoded.
        if (firstFile.toLowerCase().endsWith(C.FileExtensions.WAV)) {
            audioInputStream = new RawAudioFileInput(new RandomAccessFileInputStream(firstFile));
        } else {
            audioInputStream = new DecodingAudioInput(firstFile);
        }
        audioInputFileIndex++;

        audioProcessors = new ArrayList<>();

        inputRawAudioFormat = audioInputStream.getMediaFormat();
        // A null format means the input could not be read, so construction fails before any
        // buffers are sized.
        if (inputRawAudioFormat == null) {
            audioInputStream.close();
            throw new UnsupportedFormatException(C.ErrorMessage.ERROR_FORMAT_NOT_SUPPORTED);
        }

        converter = AudioFloatConverter.getConverter(inputRawAudioFormat);
        audioChunk = new AudioChunk();

        init(audioBufferSize, bufferOverlap);
    }


    public static AudioDispatcher fromAssetFileDescriptor(final AssetFileDescriptor afd) throws IOException, UnsupportedFormatException {
        return new AudioDispatcher(afd, DEFAULT_AUDIO_BUFFER_SIZE, 0);

    }


    /**
     * Create a new dispatcher from a file, using the default buffer size and zero overlap.
     *
     * @param audioFile      The message that describes the location to get the audio
     *                       from.
     * @throws IOException               When the audio
     *                                   file could  not be read.
     * @throws UnsupportedFormatException, fires when the format of the audio is not supported.
     */
    public static AudioDispatcher fromFile(final File audioFile) throws IOException, UnsupportedFormatException {
        return fromFile(audioFile, DEFAULT_AUDIO_BUFFER_SIZE, 0);
    }


    /**
     * Create a new dispatcher from a file, using the default buffer size.
     *
     * @param audioFile      The file to get the audio from.
     * @param bufferOverlap  How much consecutive buffers overlap (in samples).
     * @throws IOException               When the audio file could not be read.
     * @throws UnsupportedFormatException, fires when the format of the audio is not supported.
     */
    public static AudioDispatcher fromFile(final File audioFile, final int bufferOverlap) throws IOException, UnsupportedFormatException {
        return fromFile(audioFile, DEFAULT_AUDIO_BUFFER_SIZE, bufferOverlap);
    }


    /**
     * Create a new dispatcher from a stream.
     *
     * @param audioFile      The message that describes the location to get the audio
     *                       from.
     * @param audioBufferSize The size of the buffer defines how much samples are processed
     *                       in one step. Common values are 1024,2048.
     * @param bufferOverlap  How much consecutive buffers overlap (in samples). Half of the
     *                       AudioBufferSize is common (512, 1024) for an FFT.
     * @throws IOException               When the audio
     *                                   file could  not be read.
     * @throws UnsupportedFormatException, fires when the format of the audio is not supported.
     */
    public static AudioDispatcher fromFile(final File audioFile, final int audioBufferSize, final int bufferOverlap) throws IOException, UnsupportedFormatException {
        final ArrayList<String> filePathList = new ArrayList<>(1);
        filePathList.add(audioFile.getAbsolutePath());
        return fromFilePathList(filePathList, audioBufferSize, bufferOverlap);
    }

    /**
     * Create the AudioDispatcher for a list of input audio files.
     *
     * @param audioFilePathList The list of input audio file paths.
     * @return The AudioDispatcher raised from the audio file paths.
     * @throws IOException               When any of the audio files could not be opened.
     * @throws UnsupportedFormatException, fires when the format of any of the audio files is not supported.
     */
    public static AudioDispatcher fromFilePathList(final ArrayList<String> audioFilePathList) throws IOException, UnsupportedFormatException {
        return fromFilePathList(audioFilePathList, DEFAULT_AUDIO_BUFFER_SIZE, 0);
    }


    /**
     * Create the AudioDispatcher for a list of input audio files.
     *
     * @param audioFilePathList The list of input audio file paths.
     * @param audioBufferSize    The size of the buffer defines how much samples are processed in one step. Common values are 1024,2048.
     * @param bufferOverlap      How much consecutive buffers overlap (in samples). Half of the AudioBufferSize is common (512, 1024) for an FFT.
     * @return The AudioDispatcher raised from the audio file paths.
     * @throws IOException               When any of the audio files could not be opened.
     * @throws UnsupportedFormatException, fires when the format of any of the audio files is not supported.
     */
    public static AudioDispatcher fromFilePathList(final ArrayList<String> audioFilePathList, final int audioBufferSize, final int bufferOverlap) throws IOException, UnsupportedFormatException {
        return new AudioDispatcher(audioFilePathList, audioBufferSize, bufferOverlap);
    }


    /**
     * Initialise audio dispatcher, clear buffers, attach reader.
     *
     * @param audioBufferSize The size of the buffer defines how much samples are processed
     *                       in one step. Common values are 1024,2048.
     * @param bufferOverlap  How much consecutive buffers overlap (in samples). Half of the
     *                       AudioBufferSize is common (512, 1024) for an FFT
     */
    private void init(final int audioBufferSize, final int bufferOverlap) {
        // The listener is set only on the stream opened here.
        audioInputStream.setListener(this);

        audioFloatBuffer = new float[audioBufferSize];

        floatOverlap = bufferOverlap;
        // The step is what each buffer advances by. Example: 2048 floats with overlap 1024 gives a
        // step of 1024.
        floatStepSize = audioFloatBuffer.length - floatOverlap;

        // Sized per sample value, with no channel factor. Example: 2048 floats at 16 bits gives
        // 4096 bytes; at 24 bits it gives 6144.
        audioByteBuffer = new byte[audioFloatBuffer.length * inputRawAudioFormat.bitsPerSample / 8];

        byteOverlap = floatOverlap * inputRawAudioFormat.bitsPerSample / 8;
        // Example: overlap 1024 and step 1024 at 16 bits give 2048 bytes each.
        byteStepSize = floatStepSize * inputRawAudioFormat.bitsPerSample / 8;

        audioChunk.audioSamples = audioFloatBuffer;
        audioChunk.audioSampleBytes = audioByteBuffer;
        stopped = false;
        bytePosition = 0;
    }


    /**
     * Adds an AudioProcessor to the chain of processors.
     *
     * @param audioProcessor The AudioProcessor to add.
     */
    public void addAudioProcessor(final AudioProcessor audioProcessor) {
        audioProcessors.add(audioProcessor);
        L.d(this, "Added an audioprocessor: " + audioProcessor.toString());
    }

    /**
     * @return the duration of the input audio in milliseconds, or -1 if it is unknown.
     */
    public int getInputDurationInMillis() {
        int durationMillis = -1;

        if (this.inputRawAudioFormat.durationMillis != AudioMediaFormat.UNKNOWN) {
            durationMillis = (int) this.inputRawAudioFormat.durationMillis;
        } else if (this.inputRawAudioFormat.payloadSizeInBytes != AudioMediaFormat.UNKNOWN && this.inputRawAudioFormat.sampleRate != AudioMediaFormat.UNKNOWN && this.inputRawAudioFormat.numberOfChannels != AudioMediaFormat.UNKNOWN && this.inputRawAudioFormat.bitsPerSample != AudioMediaFormat.UNKNOWN) {
            // Bytes per second, not per millisecond, so nothing is truncated. Example: stereo
            // 44100 Hz 16-bit is 176400 bytes a second, so a 1,764,000-byte payload reports 10000 ms.
            durationMillis = (int) (this.inputRawAudioFormat.payloadSizeInBytes * 1000L / (this.inputRawAudioFormat.numberOfChannels * this.inputRawAudioFormat.sampleRate * this.inputRawAudioFormat.bitsPerSample / 8));
        }
        return durationMillis;
    }


    public AudioMediaFormat getInputRawAudioFormat() {
        return inputRawAudioFormat;
    }

    /**
     * @return the payload duration in milliseconds of the first WavWriteProcessor or EncodeProcessor in the pipeline, or -1 if there is none.
     */
    public int getOutputDurationInMillis() {
        int output = -1;

        // Only the first WavWriteProcessor or EncodeProcessor, in add order, is used.
        for (AudioProcessor processor : audioProcessors) {
            if (processor instanceof WavWriteProcessor) {
                output = ((WavWriteProcessor) processor).getPayloadDurationMillis();
                break;
            } else if (processor instanceof EncodeProcessor) {
                output = ((EncodeProcessor) processor).getPayloadDurationMillis();
                break;
            }
        }
        return output;
    }


    public int getOutputSampleRate() {
        return inputRawAudioFormat.sampleRate;
    }


    /**
     * @return the current position of the stream, in bytes.
     */
    public int getPositionInBytes() {
        return bytePosition;
    }


    public int getPositionInMillis() {
        int positionInMillis = -1;
        if (this.inputRawAudioFormat.sampleRate != AudioMediaFormat.UNKNOWN && this.inputRawAudioFormat.numberOfChannels != AudioMediaFormat.UNKNOWN && this.inputRawAudioFormat.bitsPerSample != AudioMediaFormat.UNKNOWN) {
            // Uses the same bytes-per-second divisor as getInputDurationInMillis.
            positionInMillis = (int) (bytePosition * 1000L / (this.inputRawAudioFormat.numberOfChannels * this.inputRawAudioFormat.sampleRate * this.inputRawAudioFormat.bitsPerSample / 8));
        }
        return positionInMillis;
    }

    public int getRawInputBytes() {
        return inputRawAudioFormat.payloadSizeInBytes;
    }


    /**
     * Returns true if the dispatcher is paused.
     *
     * @return true if the dispatcher is paused and false otherwise.
     */
    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return stopped;
    }


    @Override
    public void onAudioFormatChanged() {
        try {
            // Only the processors learn of the new format. The converter and the buffer sizes set
            // in init stay as they were.
            inputRawAudioFormat = audioInputStream.getMediaFormat();

            for (AudioProcessor audioProcessor : audioProcessors) {
                audioProcessor.onAudioFormatChanged(inputRawAudioFormat);
            }
        } catch (IOException e) {
            // An IOException is printed and swallowed, so processing goes on.
            e.printStackTrace();
        }
    }


    /**
     * Pause playing.
     */
    public void pause() {
        // Ignored once stopped, so a stopped dispatcher can never be left paused.
        if (!stopped) {
            paused = true;
        }
    }

    /**
     * Resume playing
     */
    public void resume() {
        if (!stopped) {
            paused = false;
        }
    }


    /**
     * Starts dispatching audio to the running AudioProcessor's.
     */
    @Override
    public void run() {
        try {
            // This fills and processes the first buffer, then slides it. The returned count is for
            // the second buffer, which the loop processes next.
            int bytesRead = processFirstBuffer();

            while (bytesRead > 0 && !stopped) {
                audioChunk.audioSamples = audioFloatBuffer;

                boolean processingFinished = process();
                if (processingFinished) {
                    break; // a processor asked to stop the chain
                }
                // bytePosition counts only freshly read bytes, so overlapped bytes are never
                // counted twice.
                bytePosition = bytePosition + bytesRead;

                // -1 means no seek is pending. A seek is applied only after the current buffer
                // has gone through the chain, and the buffer is then refilled from scratch with no
                // overlap carried over.
                if (seekToMs >= 0) {
                    // The input reports the byte position it actually landed on, and that becomes
                    // the new position.
                    bytePosition = audioInputStream.seekTo(seekToMs);
                    seekToMs = -1;
                    bytesRead = processFirstBuffer();
                } else {
                    bytesRead = slideBuffer();
                }
            }

            // Marks a natural end as stopped, so isStopped is true and pause/resume are ignored
            // from here on.
            if (!stopped) {
                stop();
            }

            // Notify the processors and close the input
            for (AudioProcessor audioProcessor : audioProcessors) {
                audioProcessor.finish();
            }

        } catch (IOException e) {
            L.e(this, "Error while reading data from audio stream.");
            throw new RuntimeException("Error while reading data from audio stream at dispatcher.run");
        } catch (UnsupportedFormatException e) {
            L.e(this, "Format not supported");
            throw new RuntimeException("Format not supported at dispatcher.run");
        } finally {
            release();
        }

    }


    /**
     * Jump in the current audio stream to a desired position.
     *
     * @param percent A value between 0 and 100, 100 being the end of the stream.
     */
    public void seek(final int percent) {
        // Only records the target; run applies it. Example: a 10022 ms input with percent 50 gives
        // 5011 ms.
        seekToMs = getInputDurationInMillis() * percent / 100;
    }


    /**
     * Change the buffer size used to advance each time. Note that this method should only be called between runs, and not during
     * an ongoing dispatch or unpredictable results may ensue.
     *
     * @param audioBufferSize The new buffer size, in floats.
     */
    public void setBufferSize(final int audioBufferSize) {
        if (audioBufferSize != audioFloatBuffer.length) {
            audioFloatBuffer = new float[audioBufferSize];
            // byteOverlap does not change here because it depends only on floatOverlap.
            floatStepSize = audioFloatBuffer.length - floatOverlap;

            Assertion.assertTrue(inputRawAudioFormat != null);
            audioByteBuffer = new byte[audioFloatBuffer.length * inputRawAudioFormat.bitsPerSample / 8];
            byteStepSize = floatStepSize * inputRawAudioFormat.bitsPerSample / 8;
        }
    }


    /**
     * Change the overlap used when advancing each time. Note that this method should only be called between runs, and not during an ongoing
     * dispatch or unpredictable results may ensue.
     *
     * @param floatOverlap The new overlap, in floats.
     */
    public void setFloatOverlap(final int floatOverlap) {
        if (this.floatOverlap != floatOverlap) {
            this.floatOverlap = floatOverlap;
            floatStepSize = audioFloatBuffer.length - this.floatOverlap;

            Assertion.assertTrue(inputRawAudioFormat != null);
            byteOverlap = this.floatOverlap * inputRawAudioFormat.bitsPerSample / 8;
            byteStepSize = floatStepSize * inputRawAudioFormat.bitsPerSample / 8;
        }
    }

    /**
     * Stops dispatching audio.
     */
    public void stop() {
        // Clearing paused lets a thread blocked in maybePause wake within 300 ms and see that it
        // is stopped.
        paused = false;

        if (!stopped) {
            stopped = true;
        }
    }


    /**
     * Interpret audio floatBuffer, notify AudioProcessor objects.
     *
     * @return True if a processor asked to stop the chain, false otherwise or when the dispatcher is stopped.
     */
    private boolean process() {

        // When stopped, the chain is skipped and false is returned, so run's loop ends on its own
        // stop check.
        if (!maybePause()) {
            return false;
        }

        // Called from the audio thread.
        for (final AudioProcessor processor : audioProcessors) {

            // The first processor returning true ends the chain, and later processors never see
            // this chunk.
            if (processor.process(audioChunk)) {
                return true;
            }
        }
        return false;
    }


    private boolean maybePause() {
        // Polls every 300 ms instead of waiting on a monitor. pause, resume and stop only write
        // volatile flags.
        while (paused) {
            SystemClock.sleep(300);
        }
        return !stopped;
    }


    /**
     * Fills the audioFloatBuffer for the first time.
     *
     * @return the amount of bytes read from the audio input stream.
     */
    private int processFirstBuffer() throws IOException, UnsupportedFormatException {
        int totalBytesRead = 0;
        int bytesRead;

        audioChunk.audioSamples = audioFloatBuffer;

        //The amount of audio bytes needed for decoding to fill the buffer.
        final int bytesToRead = audioByteBuffer.length;

        // Keeps reading until the buffer is full or the last file is exhausted. When one file ends
        // and another follows, the same buffer is filled from the next file, so a buffer can span
        // two files.
        while (totalBytesRead < bytesToRead) {
            bytesRead = audioInputStream.read(audioByteBuffer, totalBytesRead, bytesToRead - totalBytesRead);

            if (bytesRead == -1) {
                //No more input available, check if there is more input to read
                if (audioInputFileIndex >= audioInputFilePathList.size()) {
                    break;
                } else {
                    updateAudioInputStream();
                    //get ready to read the next file.
                }
            } else {
                totalBytesRead += bytesRead;
            }
        }

        // A stop requested during reading skips processing, and the byte count is returned
        // unchanged.
        if (totalBytesRead > 0 && !stopped) {
            // Example: 4096 bytes at 16 bits give 2048 samples. A short final read of 1000 bytes
            // gives 500, and the rest of the float buffer keeps its earlier values.
            converter.toFloatArray(audioByteBuffer, audioFloatBuffer, totalBytesRead / (inputRawAudioFormat.bitsPerSample / 8));

            //numberOfAudioSamples is needed by downstream AudioProcessors
            audioChunk.numberOfAudioSamples = totalBytesRead / (inputRawAudioFormat.bitsPerSample / 8);

            // This happens here because run processes only buffers produced by slideBuffer.
            if (process()) stop();
            bytePosition = bytePosition + totalBytesRead;

            totalBytesRead = slideBuffer();
        }
        return totalBytesRead;
    }


    /**
     * Cleans up resources before the dispatcher is terminated.
     * This method SHOULD always be called in an implementation of a run() method!
     */
    private void release() {
        audioInputStream.close();
    }


    /**
     * Shifts the audio information using the audio input stream and stores the new audio information
     * in the audioFloatBuffer. Uses the byteOverlap.
     *
     * @return the amount of bytes read from the stream, or -1 if the dispatcher is stopped.
     */
    private int slideBuffer() throws IOException, UnsupportedFormatException {
        // This keeps the step positive. An overlap equal to the buffer length would read nothing
        // and copy the buffer onto itself.
        Assertion.assertTrue(floatOverlap < audioFloatBuffer.length);

        //Shifts the remaining bits in the audioFloatBuffer to the beginning.
        final int floatBufferUnderflow = audioFloatBuffer.length - floatStepSize;

        for (int i = 0; i < floatBufferUnderflow; i++) {
            audioFloatBuffer[i] = audioFloatBuffer[i + floatStepSize];
        }

        // The shift is done even when stopped; nothing new is read after it.
        if (stopped) {
            return -1;
        }

        int totalBytesRead = 0;
        int bytesRead;

        // This equals byteOverlap, so new bytes land after the carried-over region. Example: 4096
        // bytes with a 2048-byte step read into offsets 2048 to 4095.
        final int byteBufferUnderflow = audioByteBuffer.length - byteStepSize;
        final int bytesToRead = audioByteBuffer.length - byteBufferUnderflow;

        while (totalBytesRead < bytesToRead) {

            bytesRead = audioInputStream.read(audioByteBuffer, byteBufferUnderflow + totalBytesRead, bytesToRead - totalBytesRead);

            if (bytesRead == -1) {
                //No more input available, check if there is more input to read
                if (audioInputFileIndex >= audioInputFilePathList.size()) {
                    break;
                } else {
                    updateAudioInputStream();
                    //get ready to read the next file.
                }
            } else {
                totalBytesRead += bytesRead;
            }
        }

        // Convert the bytes to floats.
        converter.toFloatArray(audioByteBuffer, byteOverlap, audioFloatBuffer, floatBufferUnderflow, totalBytesRead / (inputRawAudioFormat.bitsPerSample / 8));
        // This counts only the new samples, not the overlap. A count of 0 at the end of the last
        // file ends run's loop.
        audioChunk.numberOfAudioSamples = (totalBytesRead / (inputRawAudioFormat.bitsPerSample / 8));

        return totalBytesRead;
    }


    /**
     * Files after the first are read with the converter and byte sizes set up for the first file's
     * format.
     */
    private void updateAudioInputStream() throws IOException, UnsupportedFormatException {
        // Check the file extensions of the next file.
        final String path = audioInputFilePathList.get(audioInputFileIndex);

        //Update the audio input stream for the next file.
        audioInputStream.close();
        if (path.toLowerCase().endsWith(C.FileExtensions.WAV)) {
            audioInputStream = new RawAudioFileInput(new RandomAccessFileInputStream(path));
        } else {
            audioInputStream = new DecodingAudioInput(path);
        }
        audioInputFileIndex++;

        // The returned format is not stored.
        audioInputStream.getMediaFormat();
    }
}
