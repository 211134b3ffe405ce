/*
 * Concatenates the PCM payloads of two WAV files into a new file. The constructor opens both
 * inputs through WaveReader, which leaves each stream just past its 44-byte header, and then opens
 * the output. merge() writes a fresh 44-byte header from A's fields, with sizes enlarged by B's
 * data size. It then copies the rest of A's stream followed by B's in 2048-byte blocks, passing
 * percent progress to mReport when it is non-null, and closes the output.
 */
package ixlevel.audio;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ixlevel.utils.log.L;
import ixlevel.utils.resource.StreamUtils;

public class WaveMerger {

    public static final int M_WAV_MERGE_BUF_LEN = 2048;

    public static interface WaveMergeProgressReport {
        public void onMergeProgress(int progress);
    }

    private WaveReader mWavReaderA;
    private WaveReader mWavReaderB;
    private DataOutputStream mDataOutputStream;
    private byte[] mBuf;

    private int mTotalNumOfDataBytes;

    private WaveMergeProgressReport mReport;

    /**
     * Opening the output creates or truncates the file at saveTo; a mismatch between A and B is
     * only logged, and construction still succeeds.
     */
    public WaveMerger(String a, String b, String saveTo) throws FileNotFoundException {
        mWavReaderA = new WaveReader(a);
        mWavReaderB = new WaveReader(b);
        L.d(this, "wave A " + mWavReaderA.getHeader());
        L.d(this, "wave B " + mWavReaderB.getHeader());
        mBuf = new byte[M_WAV_MERGE_BUF_LEN];

        if (!mWavReaderA.getHeader().mergeable(mWavReaderB.getHeader())) {
            L.e(this, "not mergeable");
        }

        mDataOutputStream = new DataOutputStream(new FileOutputStream(saveTo));
    }

    public void merge() throws IOException {
        int nb, n = 0;

        // DataOutputStream writes big-endian, so each multi-byte header field is byte-reversed
        // into WAV's little-endian order.
        try {
            mDataOutputStream.writeBytes(mWavReaderA.getHeader().mChunkTag);
            // RIFF size is A's chunk size plus B's payload, e.g. 1036 + 500 = 1536.
            mDataOutputStream.writeInt(Integer.reverseBytes(mWavReaderA.getHeader().mChunkSize + mWavReaderB.getHeader().mSubChunk2Size));
            mDataOutputStream.writeBytes(mWavReaderA.getHeader().mType);

            mDataOutputStream.writeBytes(mWavReaderA.getHeader().mSubChunkId);
            mDataOutputStream.writeInt(Integer.reverseBytes(mWavReaderA.getHeader().mSubChunkSize));
            mDataOutputStream.writeShort(Short.reverseBytes(mWavReaderA.getHeader().mAudioFormat));
            mDataOutputStream.writeShort(Short.reverseBytes(mWavReaderA.getHeader().mNumOfChannels));
            mDataOutputStream.writeInt(Integer.reverseBytes(mWavReaderA.getHeader().mSampleRate));
            mDataOutputStream.writeInt(Integer.reverseBytes(mWavReaderA.getHeader().mByteRate));
            mDataOutputStream.writeShort(Short.reverseBytes(mWavReaderA.getHeader().mBlockAlign));
            mDataOutputStream.writeShort(Short.reverseBytes(mWavReaderA.getHeader().mBitsPerSample));

            mDataOutputStream.writeBytes(mWavReaderA.getHeader().mSubChunk2Id);
            mTotalNumOfDataBytes = mWavReaderA.getHeader().mSubChunk2Size + mWavReaderB.getHeader().mSubChunk2Size;
            mDataOutputStream.writeInt(Integer.reverseBytes(mTotalNumOfDataBytes));


            // read A
            do {
                // getPayload returns -1 both at end of stream and after an IOException, either of
                // which ends the loop; a short read writes only its nb bytes.
                nb = mWavReaderA.getPayload(mBuf, 0, M_WAV_MERGE_BUF_LEN);
                if (nb == M_WAV_MERGE_BUF_LEN) {
                    n += M_WAV_MERGE_BUF_LEN;
                    mDataOutputStream.write(mBuf);
                } else if (nb > 0) {
                    n += nb;
                    mDataOutputStream.write(mBuf, 0, nb);
                }
                if (mReport != null) {
                    // Float division keeps the fraction: 1024 of 4096 bytes gives 0.25 * 100 = 25.
                    mReport.onMergeProgress((int) ((float) n / mTotalNumOfDataBytes * 100));
                }
            } while (nb != -1);

            // read B
            do {
                nb = mWavReaderB.getPayload(mBuf, 0, M_WAV_MERGE_BUF_LEN);
                if (nb == M_WAV_MERGE_BUF_LEN) {
                    n += M_WAV_MERGE_BUF_LEN;
                    mDataOutputStream.write(mBuf);
                } else if (nb > 0) {
                    n += nb;
                    mDataOutputStream.write(mBuf, 0, nb);
                }
                if (mReport != null) {
                    mReport.onMergeProgress((int) ((float) n / mTotalNumOfDataBytes * 100));
                }
            } while (nb != -1);

            // The finally block closes the stream again quietly, so it is also released when a
            // write fails.
            mDataOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            StreamUtils.closeQuietly(mDataOutputStream);
        }

    }

}
