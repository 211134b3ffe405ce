/*
 * Writes AAC encoder output as ADTS frames, each a 7-byte header followed by the payload. When
 * isAdts is set, the frames go straight to the output file. Otherwise they go to the output path
 * plus ".tmp", which finish parses with mp4parser, rebuilds as an MP4 file at the output path and
 * then deletes. The calls must come in this order: init opens the frame file, start records the
 * rate and channel count used in every header, process runs once per sample, and finish runs last.
 */
package ixlevel.audio.processing.processors;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

class Mp4parserMuxer implements Muxer {

    // AAC sampling frequency index table
    private static final int[] AAC_SAMPLE_RATES = {
            96000, 88200, 64000, 48000,
            44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350
    };
    // AAC channel configuration table, indexed by channel configuration
    private static final int[] AAC_CHANNEL_CONFIG = {
            0,
            1,
            2
    };
    private static final int BYTE_BUF_SIZE = 2048;
    private final byte[] bytes;
    private final String outputFilePath;
    private final String tempEncodedFilePath;
    private boolean isAdts;
    private int profile;
    private int sampleRate;
    private int numberOfChannels;
    private FileOutputStream tempEncodedFileOutputStream;

    public Mp4parserMuxer(String outputFile, int profile, boolean isAdts) {
        this.profile = profile;
        this.outputFilePath = outputFile;
        this.isAdts = isAdts;
        //Deleted on finish unless isAdts is true
        this.tempEncodedFilePath = isAdts ? outputFile : outputFile + ".tmp";
        this.bytes = new byte[BYTE_BUF_SIZE];
    }

    @Override
    public void finish() {
        try {
            tempEncodedFileOutputStream.flush();
            tempEncodedFileOutputStream.close();
            //wrap the raw ADTS stream into an MP4 container at the final location.
            if (!isAdts) {
                FileInputStream tempEncoded = new FileInputStream(tempEncodedFilePath);
                Movie audioMovie = new Movie();
                // AACTrackImpl reads the ADTS frame stream written by process back in as one audio
                // track.
                audioMovie.addTrack(new AACTrackImpl(new FileDataSourceImpl(tempEncoded.getChannel())));
                Container out = new DefaultMp4Builder().build(audioMovie);
                FileOutputStream fos = new FileOutputStream(outputFilePath);
                WritableByteChannel fc = fos.getChannel();
                out.writeContainer(fc);
                fos.close();
                tempEncoded.close();
                new File(tempEncodedFilePath).delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(String outputFile) throws FileNotFoundException {
        tempEncodedFileOutputStream = new FileOutputStream(tempEncodedFilePath);
    }

    @Override
    public void process(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        int dataLength = bufferInfo.size + 7; //the ADTS frame length includes the 7-byte header
        // The header is written first, so the payload bytes follow it directly in the file.
        writeADTStoPacket(dataLength);
        buffer.position(bufferInfo.offset);
        buffer.limit(bufferInfo.offset + bufferInfo.size);
        // Copies the sample in pieces through the shared array: 5000 bytes go out as 2048, 2048
        // and 904.
        while (true) {
            int remaining = buffer.limit() - buffer.position();
            if (remaining <= 0) break;
            try {
                if (remaining < BYTE_BUF_SIZE) {
                    buffer.get(bytes, 0, remaining);
                    tempEncodedFileOutputStream.write(bytes, 0, remaining);
                } else {
                    buffer.get(bytes, 0, BYTE_BUF_SIZE);
                    tempEncodedFileOutputStream.write(bytes, 0, BYTE_BUF_SIZE);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start(MediaFormat mediaFormat) {
        if (mediaFormat != null) {
            // Until this runs, both fields are 0, so headers would use rate index 4 and channel
            // configuration 0.
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            numberOfChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
    }

    private int getChannelConfig() {
        for (int i = 0; i < AAC_CHANNEL_CONFIG.length; ++i)
            if (AAC_CHANNEL_CONFIG[i] == numberOfChannels)
                return i;
        // Channel counts outside the table, such as 6, fall back to 1.
        return 1;
    }

    private int getSampleRateIndex() {
        for (int i = 0; i < AAC_SAMPLE_RATES.length; ++i)
            if (AAC_SAMPLE_RATES[i] == sampleRate)
                return i;
        // Rates outside the table fall back to index 4, the 44100 entry.
        return 4;
    }

    private void writeADTStoPacket(int packetLen) {
        int sampleRateIndex = getSampleRateIndex();
        int channelConfig = getChannelConfig();

        byte[] packet = new byte[7];
        //fill in ADTS data
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // Profile minus one fills the top two bits of this byte, the rate index the next four
        // bits, and the high bit of the channel configuration the lowest bit. LC (2), 44100 and
        // mono give 64 + 16 + 0 = 80.
        packet[2] = (byte) (((this.profile - 1) << 6) + (sampleRateIndex << 2) + (channelConfig >> 2));
        // The two low channel bits go on top here. The 13-bit frame length is spread over bytes 3
        // to 5: its top two bits here, the next eight in byte 4, and the last three at the top of
        // byte 5. For 207 bytes that gives 0 here, 25 in byte 4, and 7 shifted to 224 in byte 5.
        packet[3] = (byte) (((channelConfig & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
        try {
            tempEncodedFileOutputStream.write(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
