/*
 * Checks a chunk's float samples against the bytes it already carries: the valid samples are
 * converted to PCM in the current format, and an assertion requires them to match the chunk's
 * audioSampleBytes. The chunk is left unchanged.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.log.L;

public class TeeProcessor implements AudioProcessor {

    private AudioMediaFormat audioMediaFormat;
    private AudioFloatConverter converter;
    private byte[] audioSampleBytes;

    public TeeProcessor(AudioMediaFormat audioMediaFormat) {
        this.audioMediaFormat = audioMediaFormat;
        converter = AudioFloatConverter.getConverter(this.audioMediaFormat);
    }

    /**
     * Compares the first numberOfBytesToCompare bytes. It returns false and logs both lengths when
     * either array is too short, or logs the first differing index and its values on a mismatch.
     */
    private boolean bytesEquals(byte[] left, byte[] right, int numberOfBytesToCompare) {

        if (left.length < numberOfBytesToCompare || right.length < numberOfBytesToCompare) {
            L.d(this, left.length + ":" + right.length + ":" + numberOfBytesToCompare);
            return false;
        }

        for (int i = 0; i < numberOfBytesToCompare; i++) {
            if (left[i] != right[i]) {
                L.d(this, i + ":" + left[i] + ":" + right[i]);
                return false;
            }
        }

        L.d(this, numberOfBytesToCompare + " bytes equal");
        return true;
    }

    @Override
    public void finish() {
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioMediaFormat) {

        this.audioMediaFormat = audioMediaFormat;
        converter = AudioFloatConverter.getConverter(this.audioMediaFormat);
    }

    @Override
    public boolean process(AudioChunk audioChunk) {

        if (audioSampleBytes == null || audioSampleBytes.length != audioChunk.audioSamples.length * audioMediaFormat.bitsPerSample / 8)
            audioSampleBytes = new byte[audioChunk.audioSamples.length * audioMediaFormat.bitsPerSample / 8];

        // Only the first numberOfAudioSamples samples are converted, which is the part checked
        // below.
        converter.toByteArray(audioChunk.audioSamples, audioChunk.numberOfAudioSamples, audioSampleBytes);

        // Only valid bytes are compared: 512 samples at 16 bits compare 1024 bytes.
        Assertion.assertTrue(bytesEquals(audioSampleBytes, audioChunk.audioSampleBytes, audioChunk.numberOfAudioSamples * audioMediaFormat.bitsPerSample / 8));

        return false;
    }
}
