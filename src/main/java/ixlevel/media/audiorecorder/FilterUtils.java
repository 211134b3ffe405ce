/*
 * Turns a filter type code from Constants into a configured AudioFilter for a source file. Effect
 * types pick between a short factory call when outputPath is null and a longer one that adds the
 * flags false and true plus outputPath; conversion types always pass outputPath to an encoder.
 * Codes with no case, such as 21 to 99, give null, and IOException or UnsupportedFormatException
 * from a factory propagates to the caller.
 */
package ixlevel.media.audiorecorder;

import static ixlevel.audio.processing.C.EncodingFormats.*;
import static ixlevel.media.audiorecorder.Constants.*;

import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.filter.AudioEncoder;
import ixlevel.audio.processing.filter.AudioFilter;
import ixlevel.audio.processing.filter.EchoFilter;
import ixlevel.audio.processing.filter.GainFilter;
import ixlevel.audio.processing.filter.MonoWavEncoder;
import ixlevel.audio.processing.filter.PitchEchoFilter;
import ixlevel.audio.processing.filter.PitchFilter;
import ixlevel.audio.processing.filter.PlaybackFilter;
import ixlevel.audio.processing.filter.RateFilter;
import ixlevel.audio.processing.filter.WavEncoder;
import ixlevel.audio.processing.filter.WsboaFilter;

public class FilterUtils {

    /**
     * sourcePath is the input audio file; outputPath selects the factory variant for effects and
     * is the target file for conversions.
     */
    public static AudioFilter createAudioFilter(String sourcePath, String outputPath, int filterType) throws IOException, UnsupportedFormatException {
        // Stays null for any filterType without a case: the effects use 0 to 20 and the
        // conversions 100 to 105.
        AudioFilter filter = null;
        switch (filterType) {
            case FILTER_ORIGINAL:// ORIGINAL
                // The original sound ignores outputPath; only the source path is passed.
                filter = PlaybackFilter.createFilter(sourcePath);
                break;
            case FILTER_RATE_HELIUM:// HELIUM
                // The rate presets differ only in the factor: helium 0.5, bird 0.4, teenager 0.8,
                // with the same value in both branches.
                filter = outputPath == null ? RateFilter.createFilter(sourcePath, 0.5d)
                        : RateFilter.createFilter(sourcePath, 0.5d, false, true, outputPath);
                break;
            case FILTER_RATE_BIRD:// BIRD
                filter = outputPath == null ? RateFilter.createFilter(sourcePath, 0.4d)
                        : RateFilter.createFilter(sourcePath, 0.4d, false, true, outputPath);
                break;
            case FILTER_RATE_TEENAGER:// TEENAGE
                filter = outputPath == null ? RateFilter.createFilter(sourcePath, 0.8d)
                        : RateFilter.createFilter(sourcePath, 0.8d, false, true, outputPath);
                break;
            case FILTER_PITCH_LOW:// LOW
                // The long pitch form repeats the single factor twice, e.g. low passes 1.20 and
                // 1.20; factors are low 1.20, high 0.60, villain 1.50, witch 0.65.
                filter = outputPath == null ? PitchFilter.createFilter(sourcePath, 1.20d)
                        : PitchFilter.createFilter(sourcePath, 1.20d, 1.20d, false, true, outputPath);
                break;
            case FILTER_PITCH_HIGH:// HIGH
                filter = outputPath == null ? PitchFilter.createFilter(sourcePath, 0.60d)
                        : PitchFilter.createFilter(sourcePath, 0.60d, 0.60d, false, true, outputPath);
                break;
            case FILTER_PITCH_VILLAIN:// VILLAIN
                filter = outputPath == null ? PitchFilter.createFilter(sourcePath, 1.50d)
                        : PitchFilter.createFilter(sourcePath, 1.50d, 1.50d, false, true, outputPath);
                break;
            case FILTER_PITCH_WITCH:// WITCH
                filter = outputPath == null ? PitchFilter.createFilter(sourcePath, 0.65d)
                        : PitchFilter.createFilter(sourcePath, 0.65d, 0.65d, false, true, outputPath);
                break;
            case FILTER_PITCH_MONSTER:// MONSTER
                // Monster is the only pitch preset with two different values, 1.50 and 2.0, given
                // in that order in both forms.
                filter = outputPath == null ? PitchFilter.createFilter(sourcePath, 1.50d, 2.0d)
                        : PitchFilter.createFilter(sourcePath, 1.50d, 2.0d, false, true, outputPath);
                break;
            case FILTER_ECHO_CAVE:// ECHO CAVE
                // Echo presets pass two values each: cave 0.2 and 0.5, theatre 0.1 and 0.5, tube
                // 0.3 and 0.6.
                filter = outputPath == null ? EchoFilter.createFilter(sourcePath, 0.2d, 0.5d)
                        : EchoFilter.createFilter(sourcePath, 0.2d, 0.5d, false, true, outputPath);
                break;
            case FILTER_ECHO_THEATRE:// THEATRE
                filter = outputPath == null ? EchoFilter.createFilter(sourcePath, 0.1d, 0.5d)
                        : EchoFilter.createFilter(sourcePath, 0.1d, 0.5d, false, true, outputPath);
                break;
            case FILTER_ECHO_ECHO_TUBE:// ECHO TUBE
                filter = outputPath == null ? EchoFilter.createFilter(sourcePath, 0.3d, 0.6d)
                        : EchoFilter.createFilter(sourcePath, 0.3d, 0.6d, false, true, outputPath);
                break;
            case FILTER_PITCH_ECHO_DESTINY:// DESTINY
                // Pitch-echo presets pass three values, the pitch factor first: destiny 1.2, 0.2,
                // 0.6; overlord 1.5, 0.3, 0.4; the next two use much smaller middle values, 0.05
                // and 0.009.
                filter = outputPath == null ? PitchEchoFilter.createFilter(sourcePath, 1.2d, 0.2d, 0.6d)
                        : PitchEchoFilter.createFilter(sourcePath, 1.2d, 0.2d, 0.6d, false, true, outputPath);
                break;
            case FILTER_PITCH_ECHO_OVERLORD:// OVERLORD
                filter = outputPath == null ? PitchEchoFilter.createFilter(sourcePath, 1.5d, 0.3d, 0.4d)
                        : PitchEchoFilter.createFilter(sourcePath, 1.5d, 0.3d, 0.4d, false, true, outputPath);
                break;
            case FILTER_PITCH_ECHO_DARTH_VADER:// DARTH VADER
                filter = outputPath == null ? PitchEchoFilter.createFilter(sourcePath, 1.4d, 0.05, 0.5d)
                        : PitchEchoFilter.createFilter(sourcePath, 1.4d, 0.05, 0.5d, false, true, outputPath);
                break;
            case FILTER_PITCH_ECHO_ROBOT:// ROBOT
                filter = outputPath == null ? PitchEchoFilter.createFilter(sourcePath, 1.3d, 0.009d, 0.8d)
                        : PitchEchoFilter.createFilter(sourcePath, 1.3d, 0.009d, 0.8d, false, true, outputPath);
                break;
            case FILTER_TIME_SLOW:// Slow
                // The four time presets call WsboaFilter with factors 0.7, 0.5, 1.5 and 2.0 in the
                // order slow, slower, fast, faster.
                filter = outputPath == null ? WsboaFilter.createFilter(sourcePath, 0.7d)
                        : WsboaFilter.createFilter(sourcePath, 0.7d, false, true, outputPath);
                break;
            case FILTER_TIME_SLOWER:// Slower
                filter = outputPath == null ? WsboaFilter.createFilter(sourcePath, 0.5d)
                        : WsboaFilter.createFilter(sourcePath, 0.5d, false, true, outputPath);
                break;
            case FILTER_TIME_FAST:// Fast
                filter = outputPath == null ? WsboaFilter.createFilter(sourcePath, 1.5)
                        : WsboaFilter.createFilter(sourcePath, 1.5, false, true, outputPath);
                break;
            case FILTER_TIME_FASTER:// Faster
                filter = outputPath == null ? WsboaFilter.createFilter(sourcePath, 2.0)
                        : WsboaFilter.createFilter(sourcePath, 2.0, false, true, outputPath);
                break;
            case FILTER_GAME_LOUD:// Loud
                // The loud preset passes 2.0 to GainFilter.
                filter = outputPath == null ? GainFilter.createFilter(sourcePath, 2.0)
                        : GainFilter.createFilter(sourcePath, 2.0, false, true, outputPath);
                break;
            case FILTER_CONVERT_AAC_LC_M4A:// Convert to AAC LC M4A
                // Encoders always get outputPath, even when it is null, unlike the effect cases
                // above.
                filter = AudioEncoder.createFilter(sourcePath, outputPath, ENCODING_FORMAT_AAC_LC_MP4);
                break;
            case FILTER_CONVERT_AAC_HE_M4A:// Convert to AAC HE M4A
                filter = AudioEncoder.createFilter(sourcePath, outputPath, ENCODING_FORMAT_AAC_HE_MP4);
                break;
            case FILTER_CONVERT_AAC_ELD_M4A:// Convert to AAC ELD M4A
                filter = AudioEncoder.createFilter(sourcePath, outputPath, ENCODING_FORMAT_AAC_ELD_MP4);
                break;
            case FILTER_CONVERT_AAC_LC_ADTS:// Convert to AAC LC ADTS
                filter = AudioEncoder.createFilter(sourcePath, outputPath, ENCODING_FORMAT_AAC_LC_ADTS);
                break;
            // PCM WAV is 100 while the AAC run starts at 101, so conversion codes are WAV 100, LC
            // M4A 101, HE 102, ELD 103, LC ADTS 104, mono WAV 105.
            case FILTER_CONVERT_PCM_WAV:// Convert to PCM WAV
                filter = WavEncoder.createFilter(sourcePath, outputPath);
                break;
            case FILTER_CONVERT_PCM_WAV_MONO:// Convert to Mono WAV
                filter = MonoWavEncoder.createFilter(sourcePath, outputPath);
                break;
        }
        return filter;
    }
}
