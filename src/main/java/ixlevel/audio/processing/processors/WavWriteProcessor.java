package ixlevel.audio.processing.processors;

import java.io.IOException;
import java.io.RandomAccessFile;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.utils.log.L;

/**
 * Writes incoming chunks to a PCM WAV file. The header's size fields start as 0 and are filled in
 * by finish().
 */
public class WavWriteProcessor implements AudioProcessor {

    private int dataSubchunkSize;

    private final short numberOfChannels;
    private AudioMediaFormat audioOutputMediaFormat;
    private AudioFloatConverter converter;
    private byte[] audioSampleBytes;
    private final RandomAccessFile randomAccessWriter;

    public WavWriteProcessor(String filePath, AudioMediaFormat audioOutputMediaFormat) throws IOException {

        this(filePath, audioOutputMediaFormat, audioOutputMediaFormat.numberOfChannels);
    }

    /**
     *
     * @param audioOutputMediaFormat the data format in which the audio chunks in the incoming stream must be written
     * @param numberOfChannelsToBeWritten how many channels must be written, by default is audioOutputMediaFormat.numberOfChannels
     */
    public WavWriteProcessor(String filePath, AudioMediaFormat audioOutputMediaFormat, short numberOfChannelsToBeWritten) throws IOException {

        // Fixed at construction, and used in every header this processor writes.
        numberOfChannels = numberOfChannelsToBeWritten;

        this.audioOutputMediaFormat = audioOutputMediaFormat;
        converter = AudioFloatConverter.getConverter(this.audioOutputMediaFormat);

        randomAccessWriter = new RandomAccessFile(filePath, "rw");

        writeHeader();
    }

    /**
     * RandomAccessFile writes big-endian, so numeric fields are byte-reversed to give the
     * little-endian values WAV expects.
     */
    private void writeHeader() throws IOException {

        // Empty file (total length 0 so far)
        randomAccessWriter.setLength(0);
        dataSubchunkSize = 0;

        // riff chunk

        // Offset 00
        randomAccessWriter.writeBytes("RIFF");

        // Offset 04 - ChunkSize. Total Length - 8. HAS TO BE UPDATED TOWARDS THE END
        randomAccessWriter.writeInt(0);

        // Offset 08
        randomAccessWriter.writeBytes("WAVE");

        // Offset 12 - riff chunk END


        // fmt subchunk

        // Offset 12
        randomAccessWriter.writeBytes("fmt ");

        // Offset 16 - Subchunk1Size is 16 for PCM. This is the size of the rest of the Subchunk which follows this number.
        randomAccessWriter.writeInt(Integer.reverseBytes(16));

        // Offset 20 - PCM = 1 (i.e. Linear quantization) Values other than 1 indicate some form of compression.
        randomAccessWriter.writeShort(Short.reverseBytes((short) 1));

        // Offset 22 - numberOfChannels  = 1       Mono    2       Stereo
        randomAccessWriter.writeShort(Short.reverseBytes(numberOfChannels));

        // Offset 24
        randomAccessWriter.writeInt(Integer.reverseBytes(audioOutputMediaFormat.sampleRate));

        // Offset 28 ByteRate == SampleRate * NumChannels * BitsPerSample/8
        randomAccessWriter.writeInt(Integer.reverseBytes(audioOutputMediaFormat.sampleRate * numberOfChannels * audioOutputMediaFormat.bitsPerSample/8));

        // Offset 32 - BlockAlign == NumChannels * BitsPerSample/8
        randomAccessWriter.writeShort(Short.reverseBytes((short) (numberOfChannels * audioOutputMediaFormat.bitsPerSample/8)));

        // Offset 34 BitsPerSample
        randomAccessWriter.writeShort(Short.reverseBytes(audioOutputMediaFormat.bitsPerSample));

        // fmt subchunk END


        // data subchunk

        // Offset 36
        randomAccessWriter.writeBytes("data");

        // Offset 40 - Subchunk2Size = NumSamples * NumChannels * BitsPerSample/8
        randomAccessWriter.writeInt(0);
    }

    @Override
    public void finish() {

        try {

            // updating ChunkSize. Total Length - 8.
            randomAccessWriter.seek(4);
            // 36 is the 44-byte header minus the first 8 bytes. E.g. 1000 data bytes give a
            // ChunkSize of 1036.
            randomAccessWriter.writeInt(Integer.reverseBytes(36 + dataSubchunkSize));

            // Offset 40 - Subchunk2Size = NumSamples * NumChannels * BitsPerSample/8
            randomAccessWriter.seek(40);
            randomAccessWriter.writeInt(Integer.reverseBytes(dataSubchunkSize));


            // After close, later process calls fail with an IOException that is only printed.
            randomAccessWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getPayloadDurationMillis() {

        // Divided by bytes per second, not per millisecond, so nothing is truncated. E.g. stereo
        // 44100 Hz 16-bit is 176400 bytes a second, and 176400 bytes give 1000 ms.
        return (int) (dataSubchunkSize * 1000L / (numberOfChannels * audioOutputMediaFormat.sampleRate * audioOutputMediaFormat.bitsPerSample / 8));
    }

    public int getPayloadSizeBytes() {

        return dataSubchunkSize;
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioOutputMediaFormat) {

        this.audioOutputMediaFormat = audioOutputMediaFormat;
        converter = AudioFloatConverter.getConverter(this.audioOutputMediaFormat);

        // Empty file (total length 0 so far)
        try {
            // writeHeader truncates the file, so audio written before the format change is
            // discarded.
            writeHeader();
        } catch (IOException e) {
            L.e("ERROR writing header for wave file");
            e.printStackTrace();
        }

    }

    @Override
    public boolean process(AudioChunk audioChunk) {

        // Only the valid samples count, e.g. 512 samples at 16 bits are 1024 bytes.
        int chunkSizeInBytesToBeWritten = audioChunk.numberOfAudioSamples * audioOutputMediaFormat.bitsPerSample / 8;

        if (audioSampleBytes == null || audioSampleBytes.length != audioChunk.audioSamples.length * audioOutputMediaFormat.bitsPerSample / 8)
            audioSampleBytes = new byte[audioChunk.audioSamples.length * audioOutputMediaFormat.bitsPerSample / 8];

        converter.toByteArray(audioChunk.audioSamples, audioChunk.numberOfAudioSamples, audioSampleBytes);

        try {

            int chunkSizeToBeWritten = audioChunk.numberOfAudioSamples * audioOutputMediaFormat.bitsPerSample / 8;
            randomAccessWriter.write(audioSampleBytes, 0, chunkSizeToBeWritten);
            // Counted only after a successful write. A chunk whose write throws is dropped and
            // left out of the header sizes.
            dataSubchunkSize += chunkSizeInBytesToBeWritten;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

}
