/*
 * Plays chunks of float audio through a streaming AudioTrack: each chunk is converted to PCM bytes
 * in the current format, and its part past the overlap is written to the track. The constructor
 * builds the track, a format change rebuilds it, and finish releases it. A release runs on its own
 * thread, and the shared condition variable makes the next track creation wait until that release
 * is done.
 */
package ixlevel.audio.processing.processors;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.ConditionVariable;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.utils.log.L;

public class PlaybackProcessor implements AudioProcessor {

    /**
     * Open while no release is pending; starting open lets the first initAudioTrack pass without
     * waiting.
     */
    final ConditionVariable audioTrackReleasingConditionVariable = new ConditionVariable(true);

    private AudioTrack audioTrack;
    private AudioMediaFormat audioMediaFormat;
    private AudioFloatConverter converter;
    private byte[] audioSampleBytes;

    public PlaybackProcessor(AudioMediaFormat audioMediaFormat) {
        this.audioMediaFormat = audioMediaFormat;
        converter = AudioFloatConverter.getConverter(this.audioMediaFormat);
        initAudioTrack();
    }

    private void initAudioTrack() {

        // Waits for a release started by releaseAudioTrack to finish before a new track is built.
        audioTrackReleasingConditionVariable.block();

        // Any channel count other than 1 is played as stereo, and any sample size other than 8
        // bits as 16-bit PCM.
        int channelConfig = audioMediaFormat.numberOfChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormatParam = audioMediaFormat.bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

        int bufferSizeInBytes = AudioTrack.getMinBufferSize(audioMediaFormat.sampleRate, channelConfig, audioFormatParam);

        // An existing track that already matches channels, encoding and rate is kept as is.
        if (audioTrack != null &&
                channelConfig == audioTrack.getChannelConfiguration() &&
                audioFormatParam == audioTrack.getAudioFormat() &&
                audioMediaFormat.sampleRate == audioTrack.getSampleRate())
            return ;

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioMediaFormat.sampleRate, channelConfig, audioFormatParam, bufferSizeInBytes, AudioTrack.MODE_STREAM);

        // A track that failed to initialise is released and dropped, so process writes nothing
        // until a later format change builds one.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            try {
                audioTrack.release();
            } catch (Exception e) {
            } finally {
                audioTrack = null;
            }
            L.e(this, "AudioTrack creation error");
        } else {
            audioTrack.play();
        }
    }

    private void releaseAudioTrack() {

        if (audioTrack == null)
            return ;

        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.pause();

        // The field is cleared before the release begins, so process stops writing to this track
        // at once.
        final AudioTrack trackToRelease = audioTrack;
        audioTrack = null;

        // Closed before the release thread starts, so an initAudioTrack that follows cannot get
        // past the block early.
        audioTrackReleasingConditionVariable.close();

        new Thread() {
            @Override
            public void run() {
                try {

                    trackToRelease.release();

                } finally {
                    // Note: by opening the ConditionVariable in a finally block, we ensure that we
                    // unblock any threads that are waiting for it to be opened, even if the
                    // release fails.
                    audioTrackReleasingConditionVariable.open();
                }
            }
        }.start();

    }

    @Override
    public void finish() {
        releaseAudioTrack();
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioMediaFormat) {

        L.d("xxx: onAudioFormatChanged");

        // Format and converter change first because initAudioTrack reads them; releasing before
        // the rebuild makes it wait for the old track's release.
        this.audioMediaFormat = audioMediaFormat;
        converter = AudioFloatConverter.getConverter(this.audioMediaFormat);

        releaseAudioTrack();
        initAudioTrack();
    }

    @Override
    public boolean process(AudioChunk audioChunk) {

        // No track after a failed construction or after finish: the chunk is not played.
        if (audioTrack == null)
            return false;

        // Sized for the array's full capacity, not just the valid samples, and reallocated only
        // when that size changes; 1024 floats at 16 bits need 2048 bytes.
        if (audioSampleBytes == null || audioSampleBytes.length != audioChunk.audioSamples.length * audioMediaFormat.bitsPerSample / 8)
            audioSampleBytes = new byte[audioChunk.audioSamples.length * audioMediaFormat.bitsPerSample / 8];

        converter.toByteArray(audioChunk.audioSamples, audioSampleBytes);

        // The leading overlap samples and any stale samples past the valid ones are skipped. E.g.
        // 1024 samples with 256 overlap at 16 bits: offset 512 bytes, length 1536 bytes.
        int overlapOffsetInBytes = audioChunk.audioSampleOverlap * audioMediaFormat.bitsPerSample / 8;
        int sampleSizeInBytes = audioChunk.numberOfAudioSamples * audioMediaFormat.bitsPerSample / 8 - overlapOffsetInBytes;

        audioTrack.write(audioSampleBytes, overlapOffsetInBytes, sampleSizeInBytes);

        return false;
    }

}
