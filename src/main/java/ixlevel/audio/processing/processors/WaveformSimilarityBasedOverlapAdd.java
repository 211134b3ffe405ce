package ixlevel.audio.processing.processors;

import java.util.Arrays;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

/**
 * Changes the tempo of the audio without changing its pitch (WSOLA). The input is cut into
 * sequences that start skip samples apart; each sequence is taken at the offset, within a seek
 * window, where it best matches the end of the previous one, and consecutive sequences are
 * cross-faded over the overlap. Each sequence gives sequence - overlap output samples, so the
 * output lasts about 1 / tempo times the input: tempo 0.7 turns 1 s into 1.43 s.
 *
 * <p>
 * setDispatcher makes the dispatcher hand over skip new samples per chunk with no overlap. The
 * samples wait in a queue until a sequence, its seek window and a skip are there, so the first
 * chunks give no output. The last chunk (short, or reaching the end of a WAV payload) flushes the
 * queue, so the output lasts input * (sequence - overlap) / skip samples in all.
 * </p>
 */
public class WaveformSimilarityBasedOverlapAdd implements AudioProcessor {

    private AudioDispatcher dispatcher;
    private volatile Parameters newParameters;

    private int sequenceLength;
    private int seekLength;
    private int overlapLength;
    private int skip;
    private int requiredInput;

    private float[] queue = new float[0];
    private int queueLength;

    /**
     * The end of the previous sequence, waiting to be cross-faded into the next. Not valid before
     * the first sequence.
     */
    private float[] midBuffer;
    private boolean midBufferValid;

    private float[] output = new float[0];
    private int outputLength;
    private float[] chunkOutput = new float[0];

    public WaveformSimilarityBasedOverlapAdd(Parameters parameters) {
        applyParameters(parameters);
    }

    /**
     * Also sizes the dispatcher's buffers: chunks of skip samples with no overlap.
     */
    public void setDispatcher(AudioDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        dispatcher.setFloatOverlap(0);
        dispatcher.setBufferSize(skip);
    }

    /**
     * Takes effect at the next chunk.
     */
    public void setParameters(Parameters parameters) {
        newParameters = parameters;
    }

    private void applyParameters(Parameters parameters) {
        final int previousOverlapLength = overlapLength;
        sequenceLength = parameters.sequenceLength;
        seekLength = parameters.seekLength;
        overlapLength = parameters.overlapLength;
        skip = (int) (parameters.tempo * (sequenceLength - overlapLength) + 0.5);
        // Enough for a sequence at any offset, and a whole sequence left after the skip for flush.
        requiredInput = sequenceLength + Math.max(skip, seekLength);
        if (overlapLength != previousOverlapLength) {
            midBuffer = new float[overlapLength];
            midBufferValid = false;
        }
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioFormat) {
    }

    @Override
    public boolean process(AudioChunk audioChunk) {
        final Parameters parameters = newParameters;
        if (parameters != null) {
            newParameters = null;
            applyParameters(parameters);
            dispatcher.setBufferSize(skip);
        }

        append(audioChunk.audioSamples, 0, audioChunk.numberOfAudioSamples);
        outputLength = 0;
        while (queueLength >= requiredInput) {
            processSequence(seekLength, skip);
        }
        if (isLastChunk(audioChunk)) {
            flush();
        }

        if (chunkOutput.length != outputLength) {
            chunkOutput = new float[outputLength];
        }
        System.arraycopy(output, 0, chunkOutput, 0, outputLength);
        audioChunk.audioSamples = chunkOutput;
        audioChunk.numberOfAudioSamples = outputLength;
        return false;
    }

    /**
     * A chunk is the last when the input could not fill it, or when it reaches the end of the
     * payload that the input announced.
     */
    private boolean isLastChunk(AudioChunk audioChunk) {
        if (audioChunk.numberOfAudioSamples < audioChunk.audioSamples.length) {
            return true;
        }
        final int totalBytes = dispatcher.getRawInputBytes();
        final int chunkBytes = audioChunk.numberOfAudioSamples * dispatcher.getInputRawAudioFormat().bitsPerSample / 8;
        return totalBytes > 0 && dispatcher.getPositionInBytes() + chunkBytes >= totalBytes;
    }

    /**
     * Makes the output for the input left in the queue, up to input * (sequence - overlap) / skip
     * samples in all. The sequences stay inside the input; near its end they are taken from the
     * last sequence's worth of it. Then starts afresh.
     */
    private void flush() {
        final int target = outputLength + (int) ((long) queueLength * (sequenceLength - overlapLength) / skip);
        if (queueLength >= sequenceLength) {
            while (outputLength < target) {
                processSequence(Math.min(seekLength, queueLength - sequenceLength + 1), Math.min(skip, queueLength - sequenceLength));
            }
        } else {
            // Input shorter than one sequence: it is output as it is, then silence.
            ensureOutputCapacity(target);
            final int copied = Math.min(queueLength, target - outputLength);
            System.arraycopy(queue, 0, output, outputLength, copied);
            Arrays.fill(output, outputLength + copied, target, 0f);
        }
        outputLength = target;
        queueLength = 0;
        midBufferValid = false;
    }

    /**
     * Outputs one sequence from the head of the queue, taken at the best offset below searchLength,
     * and drops drop samples from the queue.
     */
    private void processSequence(int searchLength, int drop) {
        final int offset = midBufferValid ? bestOffset(searchLength) : 0;
        ensureOutputCapacity(outputLength + sequenceLength - overlapLength);

        if (midBufferValid) {
            // Linear cross-fade from the previous sequence's end into this sequence's start.
            for (int i = 0; i < overlapLength; i++) {
                final float fadeIn = (float) i / overlapLength;
                output[outputLength + i] = midBuffer[i] * (1f - fadeIn) + queue[offset + i] * fadeIn;
            }
        } else {
            System.arraycopy(queue, offset, output, outputLength, overlapLength);
        }
        System.arraycopy(queue, offset + overlapLength, output, outputLength + overlapLength, sequenceLength - 2 * overlapLength);
        outputLength += sequenceLength - overlapLength;

        System.arraycopy(queue, offset + sequenceLength - overlapLength, midBuffer, 0, overlapLength);
        midBufferValid = true;

        queueLength -= drop;
        System.arraycopy(queue, drop, queue, 0, queueLength);
    }

    /**
     * The offset in [0, searchLength) where the queue best matches midBuffer, by cross-correlation
     * normalised by the energy of the queue's part.
     */
    private int bestOffset(int searchLength) {
        int bestOffset = 0;
        double bestCorrelation = -Double.MAX_VALUE;
        double energy = 0;
        for (int i = 0; i < overlapLength; i++) {
            energy += queue[i] * queue[i];
        }
        for (int offset = 0; offset < searchLength; offset++) {
            if (offset > 0) {
                final float leaving = queue[offset - 1];
                final float entering = queue[offset + overlapLength - 1];
                energy += entering * entering - leaving * leaving;
            }
            double correlation = 0;
            for (int i = 0; i < overlapLength; i++) {
                correlation += midBuffer[i] * queue[offset + i];
            }
            correlation /= Math.sqrt(Math.max(energy, 1e-9));
            if (correlation > bestCorrelation) {
                bestCorrelation = correlation;
                bestOffset = offset;
            }
        }
        return bestOffset;
    }

    private void append(float[] samples, int offset, int length) {
        ensureQueueCapacity(queueLength + length);
        System.arraycopy(samples, offset, queue, queueLength, length);
        queueLength += length;
    }

    private void ensureQueueCapacity(int capacity) {
        if (queue.length < capacity) {
            final float[] grown = new float[capacity * 2];
            System.arraycopy(queue, 0, grown, 0, queueLength);
            queue = grown;
        }
    }

    private void ensureOutputCapacity(int capacity) {
        if (output.length < capacity) {
            final float[] grown = new float[capacity * 2];
            System.arraycopy(output, 0, grown, 0, outputLength);
            output = grown;
        }
    }

    @Override
    public void finish() {
    }

    /**
     * Lengths in samples, made from milliseconds at the input's sample rate.
     */
    public static class Parameters {
        final double tempo;
        final int sequenceLength;
        final int seekLength;
        final int overlapLength;

        private Parameters(double tempo, int sampleRate, int sequenceMs, int seekWindowMs, int overlapMs) {
            this.tempo = tempo;
            this.sequenceLength = sampleRate * sequenceMs / 1000;
            this.seekLength = sampleRate * seekWindowMs / 1000;
            this.overlapLength = sampleRate * overlapMs / 1000;
        }

        /**
         * Short sequences that follow the pitch periods of speech.
         */
        public static Parameters speechDefaults(double tempo, int sampleRate) {
            return new Parameters(tempo, sampleRate, 40, 15, 10);
        }

        /**
         * Longer sequences and a longer cross-fade, smoother when the tempo changes much.
         */
        public static Parameters slowdownDefaults(double tempo, int sampleRate) {
            return new Parameters(tempo, sampleRate, 100, 35, 20);
        }
    }
}
