/*
 * Constants for the audio code: file extensions, encoding format codes, error codes and a message.
 * AudioFilter.maybeEnableSaveToFile switches on the encoding codes to pick an output writer.
 */
package ixlevel.audio.processing;

public class C {
    public static final String AAC_EXT = ".aac";
    public static final String M4A_EXT = ".m4a";
    public static final String WAV_EXT = ".wav";

    /**
     * Each code is a case label in that switch, so the values must stay distinct; any unlisted
     * value takes the plain WAV path.
     */
    public interface EncodingFormats {
        int ENCODING_PCM_WAV = 0;
        int ENCODING_FORMAT_AAC_LC_ADTS = 1;
        int ENCODING_FORMAT_AAC_LC_MP4 = 2;
        int ENCODING_FORMAT_AAC_HE_MP4 = 3;
        int ENCODING_FORMAT_AAC_ELD_MP4 = 4;
        int ENCODING_PCM_WAV_MONO = 5;
    }

    public interface Error {
        int IO_ERROR = 1;
        int FORMAT_NOT_SUPPORTED = 2;
        int NO_AUDIO_FOCUS = 3;
    }

    public interface ErrorMessage {
        String ERROR_FORMAT_NOT_SUPPORTED = "Format not supported! Please contact us to see if we can add it.";
    }

    public interface FileExtensions {
        String WAV = "wav";
    }
}
