package ixlevel.audio.processing.resample;

/**
 * Streaming sample-rate converter by band-limited (windowed sinc) interpolation. Each call takes
 * a block of input and produces up to outBufferLen samples, factor output samples per input
 * sample. Input is kept between calls, so consecutive blocks join without gaps.
 *
 * <p>
 * Output sample k is read from input time (k + 1) / factor - 1 - delay, where delay is the
 * kernel's half width in input samples. So a block of n samples always yields at least
 * (int) (n * factor) outputs, at the cost of delay input samples of latency (17 at factors from 1 up,
 * 34 at 0.5). When
 * the factor is below 1 the kernel's cut-off drops with it, so frequencies that the lower rate
 * can not hold are filtered out instead of folding back.
 * </p>
 */
public class Resampler {

    /**
     * Kernel table resolution, in entries per zero crossing.
     */
    private static final int TABLE_RESOLUTION = 256;

    /**
     * The pass band ends a little below the new Nyquist frequency to leave room for the kernel's
     * transition band.
     */
    private static final double ROLL_OFF = 0.95;

    private final int zeroCrossings;
    private final float[] kernel;

    private double factor = -1;
    private double cutOff;
    private int delay;

    /**
     * Input time of output number 0 after the last factor change, and the outputs made since.
     */
    private double origin;
    private long outputCount;

    /**
     * The input kept from absolute sample index historyStart on.
     */
    private float[] history = new float[0];
    private int historyLength;
    private long historyStart;

    /**
     * @param highQuality a wider kernel (16 zero crossings each side instead of 8)
     * @param minFactor   the smallest factor the caller will use
     * @param maxFactor   the largest factor the caller will use; the kept input grows as needed, so
     *                    neither bound is needed here
     */
    public Resampler(boolean highQuality, double minFactor, double maxFactor) {
        zeroCrossings = highQuality ? 16 : 8;
        // Blackman-windowed sinc, one side, sampled from 0 to zeroCrossings.
        kernel = new float[zeroCrossings * TABLE_RESOLUTION + 2];
        for (int i = 0; i <= zeroCrossings * TABLE_RESOLUTION; i++) {
            final double x = (double) i / TABLE_RESOLUTION;
            final double sinc = i == 0 ? 1.0 : Math.sin(Math.PI * x) / (Math.PI * x);
            final double u = x / zeroCrossings;
            final double window = 0.42 + 0.5 * Math.cos(Math.PI * u) + 0.08 * Math.cos(2 * Math.PI * u);
            kernel[i] = (float) (sinc * window);
        }
    }

    /**
     * Resamples inBuffer[inBufferOffset, inBufferOffset + inBufferLen) by factor (output samples
     * per input sample) into outBuffer from outBufferOffset, at most outBufferLen samples. All the
     * input is taken. With lastPacket the input is known to end here, and the outputs up to its
     * end are made too, as far as outBufferLen allows.
     */
    public Result process(double factor, float[] inBuffer, int inBufferOffset, int inBufferLen, boolean lastPacket, float[] outBuffer,
                          int outBufferOffset, int outBufferLen) {
        if (factor != this.factor) {
            setFactor(factor);
        }
        append(inBuffer, inBufferOffset, inBufferLen);

        final long inputEnd = historyStart + historyLength;
        final double step = 1.0 / factor;
        final double reach = zeroCrossings / cutOff;
        int generated = 0;
        while (generated < outBufferLen) {
            final double time = origin + outputCount * step;
            final long center = (long) Math.floor(time);
            if (lastPacket ? time >= inputEnd : center + delay >= inputEnd) {
                break;
            }
            double sum = 0;
            final long first = Math.max(center - delay + 1, historyStart);
            final long last = Math.min(center + delay, inputEnd - 1);
            for (long j = first; j <= last; j++) {
                final double distance = Math.abs(time - j);
                if (distance < reach) {
                    final double position = distance * cutOff * TABLE_RESOLUTION;
                    final int index = (int) position;
                    final float weight = kernel[index] + (float) (position - index) * (kernel[index + 1] - kernel[index]);
                    sum += history[(int) (j - historyStart)] * weight;
                }
            }
            outBuffer[outBufferOffset + generated] = (float) (sum * cutOff);
            generated++;
            outputCount++;
        }
        return new Result(generated);
    }

    /**
     * The first factor places output 0; a later one goes on from the time of the next output.
     */
    private void setFactor(double newFactor) {
        final double nextTime = origin + outputCount / factor;
        cutOff = Math.min(1.0, newFactor) * ROLL_OFF;
        delay = (int) Math.ceil(zeroCrossings / cutOff);
        origin = factor < 0 ? 1.0 / newFactor - 1 - delay : nextTime;
        factor = newFactor;
        outputCount = 0;
    }

    /**
     * Keeps only the input the next output still needs, then adds the new block.
     */
    private void append(float[] inBuffer, int inBufferOffset, int inBufferLen) {
        final long needed = (long) Math.floor(origin + outputCount / factor) - delay + 1;
        final int drop = (int) Math.max(0, Math.min(needed - historyStart, historyLength));
        if (drop > 0) {
            System.arraycopy(history, drop, history, 0, historyLength - drop);
            historyLength -= drop;
            historyStart += drop;
        }
        if (historyLength + inBufferLen > history.length) {
            final float[] grown = new float[(historyLength + inBufferLen) * 2];
            System.arraycopy(history, 0, grown, 0, historyLength);
            history = grown;
        }
        System.arraycopy(inBuffer, inBufferOffset, history, historyLength, inBufferLen);
        historyLength += inBufferLen;
    }

    public static class Result {
        public final int outputSamplesGenerated;

        Result(int outputSamplesGenerated) {
            this.outputSamplesGenerated = outputSamplesGenerated;
        }
    }
}
