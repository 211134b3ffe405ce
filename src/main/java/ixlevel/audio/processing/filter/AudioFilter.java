/*
 * Base for the filters: it holds one AudioDispatcher, which carries decoded audio through a chain
 * of processors, and one Thread that runs it. Each subclass constructor calls super, then assigns
 * audioDispatcher, adds its processors and the optional playback and save stages, and finally
 * assigns audioThread. The helpers dereference audioDispatcher and start() needs audioThread, so a
 * skipped step gives a NullPointerException. The getters and the pause, resume, seek and stop
 * controls forward to the dispatcher.
 */
package ixlevel.audio.processing.filter;

import static ixlevel.audio.processing.C.EncodingFormats.ENCODING_FORMAT_AAC_ELD_MP4;
import static ixlevel.audio.processing.C.EncodingFormats.ENCODING_FORMAT_AAC_HE_MP4;
import static ixlevel.audio.processing.C.EncodingFormats.ENCODING_FORMAT_AAC_LC_ADTS;
import static ixlevel.audio.processing.C.EncodingFormats.ENCODING_FORMAT_AAC_LC_MP4;
import static ixlevel.audio.processing.C.EncodingFormats.ENCODING_PCM_WAV;
import static ixlevel.audio.processing.C.EncodingFormats.ENCODING_PCM_WAV_MONO;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.AudioProcessor;
import ixlevel.audio.processing.processors.EncodeProcessor;
import ixlevel.audio.processing.processors.OvershootProtectionProcessor;
import ixlevel.audio.processing.processors.PlaybackProcessor;
import ixlevel.audio.processing.processors.WavWriteProcessor;

public class AudioFilter {
    /**
     * Set by the subclass constructor, never here; it stays null until then.
     */
    protected AudioDispatcher audioDispatcher;
    /**
     * Wraps audioDispatcher as its Runnable and is started by start().
     */
    protected Thread audioThread;
    protected final boolean playbackEnabled;
    protected final boolean saveToFileEnabled;
    protected final String outputFilePath;
    /**
     * Last path element of outputFilePath, e.g. "out/mix.wav" gives "mix.wav"; it is null when no
     * path is given.
     */
    protected final String outputFileName;

    /**
     * No saving and no output path, so outputFileName stays null.
     */
    AudioFilter(boolean playbackEnabled) {
        this(playbackEnabled, false, null);
    }

    AudioFilter(boolean playbackEnabled, boolean saveToFileEnabled, String outputFilePath) {
        this.playbackEnabled = playbackEnabled;
        this.saveToFileEnabled = saveToFileEnabled;
        this.outputFilePath = outputFilePath;

        if(outputFilePath != null) {
            this.outputFileName = new File(outputFilePath).getName();
        } else {
            this.outputFileName = null;
        }

    }

    protected void enableOvershootProtection() {
        OvershootProtectionProcessor overshootProtectionProcessor = new OvershootProtectionProcessor();
        audioDispatcher.addAudioProcessor(overshootProtectionProcessor);
    }

    public int getInputDurationInMillis() {
        return audioDispatcher.getInputDurationInMillis();
    }

    public int getOutputDurationInMillis() {
        return audioDispatcher.getOutputDurationInMillis();
    }

    public String getOutputFileName() {
        return this.outputFileName;
    }

    public String getOutputFilePath() {
        return this.outputFilePath;
    }

    public int getOutputSampleRate() {
        return audioDispatcher.getOutputSampleRate();
    }

    public int getPositionInBytes() {
        return audioDispatcher.getPositionInBytes();
    }

    public int getPositionInMillis() {
        return audioDispatcher.getPositionInMillis();
    }

    public int getRawInputBytes() {
        return audioDispatcher.getRawInputBytes();
    }

    public boolean isPaused() {
        return audioDispatcher.isPaused();
    }

    /**
     * True only for play-without-save: the short createFilter overloads pass (true, false, null)
     * and give true, while the encoders pass (false, true, path) and give false.
     */
    public boolean isPreview() {
        return (playbackEnabled && !saveToFileEnabled);
    }

    public boolean isStopped() {
        return audioDispatcher.isStopped();
    }

    /**
     * Does nothing unless playback was requested. The stage is built from the input's raw format,
     * read from audioDispatcher, which must already be set.
     */
    protected void maybeEnablePlayback() {
        if (playbackEnabled) {
            PlaybackProcessor playbackProcessor = new PlaybackProcessor(audioDispatcher.getInputRawAudioFormat());
            audioDispatcher.addAudioProcessor(playbackProcessor);
        }
    }

    /**
     * Callers of this overload always save through the plain WAV branch.
     */
    protected void maybeEnableSaveToFile() throws IOException {
        maybeEnableSaveToFile(ENCODING_PCM_WAV);
    }

    /**
     * Adds nothing when saving is off, whatever format is passed. The four AAC codes (1 to 4) go
     * to EncodeProcessor with the code passed on. Code 5 gives a WAV writer with channel count 1.
     * Code 0 and any unlisted value, e.g. 7, fall to the WAV writer built without a channel count.
     */
    protected void maybeEnableSaveToFile(int format) throws IOException {
        if (saveToFileEnabled) {
            AudioProcessor audioProcessor;

            switch(format) {
                case ENCODING_FORMAT_AAC_LC_ADTS:
                case ENCODING_FORMAT_AAC_LC_MP4:
                case ENCODING_FORMAT_AAC_HE_MP4:
                case ENCODING_FORMAT_AAC_ELD_MP4:
                    audioProcessor = new EncodeProcessor(outputFilePath, format, audioDispatcher.getInputRawAudioFormat());
                    break;
                case ENCODING_PCM_WAV_MONO:
                    audioProcessor = new WavWriteProcessor(outputFilePath, audioDispatcher.getInputRawAudioFormat(), (short)1);
                    break;
                case ENCODING_PCM_WAV:
                default:
                    audioProcessor = new WavWriteProcessor(outputFilePath, audioDispatcher.getInputRawAudioFormat());
                    break;
            }

            // The writer is appended after every stage the subclass added before this call,
            // including any playback stage.
            audioDispatcher.addAudioProcessor(audioProcessor);
        }
    }

    public void pause() {
        audioDispatcher.pause();
    }

    public void resume() {
        audioDispatcher.resume();
    }

    public void seek(int startTimeInMillis) {
        audioDispatcher.seek(startTimeInMillis);
    }

    /**
     * Thread.start runs only once; a second call on the same filter throws
     * IllegalThreadStateException, so a finished filter must be rebuilt rather than restarted.
     */
    public void start() {
        audioThread.start();
    }

    public void stop() {
        audioDispatcher.stop();
    }

}
