/*
 * Field layout of a canonical 44-byte mono PCM WAV header: tags, format code, channel count and
 * fmt size are fixed. Sizes and rate fields are filled in by WaveReader and written back out by
 * WaveMerger.
 */
package ixlevel.audio;

public class WaveHeader {
    /* SUB-CHUNK 1 */
    public final String mChunkTag = "RIFF";
    public int mChunkSize;
    public final String mType = "WAVE";

    public final String mSubChunkId = "fmt ";
    public final int mSubChunkSize = 16; // assume uncompressed PCM
    public final short mAudioFormat = 1; // assume PCM uncompressed
    public final short mNumOfChannels = 1; // assume 1 for mono; 2 for stereo
    public int mSampleRate;
    public int mByteRate;
    public short mBlockAlign;
    public short mBitsPerSample;

    /* SUB-CHUNK 2 */
    public final String mSubChunk2Id = "data";
    public int mSubChunk2Size;
    public int mPayloadLength;

    /**
     * Compares only the fields that describe sample layout, not sizes, so files of different
     * lengths can merge; format and channel count are final constants, so rate, byte rate, block
     * align and bit depth decide.
     */
    public boolean mergeable(WaveHeader rhs) {
        return mAudioFormat == rhs.mAudioFormat && mNumOfChannels == rhs.mNumOfChannels && mSampleRate == rhs.mSampleRate
                && mByteRate == rhs.mByteRate && mBlockAlign == rhs.mBlockAlign && mBitsPerSample == rhs.mBitsPerSample;
    }

    @Override
    public String toString() {
        return mChunkTag + ":" + mChunkSize + ":" + mType + ":"
                + mSubChunkId + ":" + mSubChunkSize + ":" + mAudioFormat + ":" + mNumOfChannels + ":" + mSampleRate + ":" + mByteRate
                + ":" + mBlockAlign + ":" + mBitsPerSample + ":"
                + mSubChunk2Id + ":" + mSubChunk2Size + ":" + mPayloadLength + ":";
    }
}
