/*
 * Mutable holder pairing a chunk's raw audio bytes with decoded float samples.
 */
package ixlevel.audio;

public class AudioChunk {
    public byte[] audioSampleBytes;
    public int audioSampleOverlap;
    public float[] audioSamples;
    public int numberOfAudioSamples;
}
