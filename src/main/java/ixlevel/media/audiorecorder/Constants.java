package ixlevel.media.audiorecorder;

/**
 * Class to hold constants.
 */

public class Constants {

	/**
	 * Effect ids run consecutively from 0 to 20 (FILTER_GAME_LOUD) and are the values FilterUtils
	 * switches on. Inserting one in the middle shifts every later id.
	 */
	public static final int FILTER_ORIGINAL = 0;

	public static final int FILTER_RATE_HELIUM = 1;

	public static final int FILTER_RATE_BIRD = FILTER_RATE_HELIUM + 1;

	public static final int FILTER_RATE_TEENAGER = FILTER_RATE_BIRD + 1;

	public static final int FILTER_PITCH_LOW = FILTER_RATE_TEENAGER + 1;

	public static final int FILTER_PITCH_HIGH = FILTER_PITCH_LOW + 1;

	public static final int FILTER_PITCH_VILLAIN = FILTER_PITCH_HIGH + 1;

	public static final int FILTER_PITCH_WITCH = FILTER_PITCH_VILLAIN + 1;

	public static final int FILTER_PITCH_MONSTER = FILTER_PITCH_WITCH + 1;

	public static final int FILTER_ECHO_CAVE = FILTER_PITCH_MONSTER + 1;

	public static final int FILTER_ECHO_THEATRE = FILTER_ECHO_CAVE + 1;

	public static final int FILTER_ECHO_ECHO_TUBE = FILTER_ECHO_THEATRE + 1;

	public static final int FILTER_PITCH_ECHO_DESTINY = FILTER_ECHO_ECHO_TUBE + 1;

	public static final int FILTER_PITCH_ECHO_OVERLORD = FILTER_PITCH_ECHO_DESTINY + 1;

	public static final int FILTER_PITCH_ECHO_DARTH_VADER = FILTER_PITCH_ECHO_OVERLORD + 1;

	public static final int FILTER_PITCH_ECHO_ROBOT = FILTER_PITCH_ECHO_DARTH_VADER + 1;

	public static final int FILTER_TIME_SLOW = FILTER_PITCH_ECHO_ROBOT + 1;

	public static final int FILTER_TIME_SLOWER = FILTER_TIME_SLOW + 1;

	public static final int FILTER_TIME_FAST = FILTER_TIME_SLOWER + 1;

	public static final int FILTER_TIME_FASTER = FILTER_TIME_FAST + 1;

	public static final int FILTER_GAME_LOUD = FILTER_TIME_FASTER + 1;

	/**
	 * Conversion ids are kept apart from effect ids: PCM WAV is 100 and the chain starting here
	 * runs 101 to 105. Effect ids must stay below 100, because duplicate switch cases in
	 * FilterUtils will not compile.
	 */
	public static final int FILTER_CONVERT_AAC_LC_M4A = 101;

	public static final int FILTER_CONVERT_AAC_HE_M4A = FILTER_CONVERT_AAC_LC_M4A + 1;

	public static final int FILTER_CONVERT_AAC_ELD_M4A = FILTER_CONVERT_AAC_HE_M4A + 1;

	public static final int FILTER_CONVERT_PCM_WAV = 100;

	/**
	 * Continues after ELD (103), so this is 104 and not 101.
	 */
	public static final int FILTER_CONVERT_AAC_LC_ADTS = FILTER_CONVERT_AAC_ELD_M4A + 1;
	
	public static final int FILTER_CONVERT_PCM_WAV_MONO = FILTER_CONVERT_AAC_LC_ADTS + 1;

	/**
	 * The license key for in-app-purchases
	 */
	public static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * The interval to update the recorded PCM data to update the recording
	 * animation.
	 */
	public static final int RECORDER_ANIMATION_INTERVAL = 60;

	/**
	 * The name of the root directory for storing audio files.
	 */
	public static final String RECORDING_ROOT_DIR_NAME = "recording";

	/**
	 * The notification id for notification : music play back.
	 */
	public static final int NOTIFICATION_PLAYBACK_ID = 0x65;

	/**
	 * The notification id for notification : audio processing.
	 */
	public static final int NOTIFICATION_PROCESSING_ID = 0x66;

	/**
	 * The notification id for notification : audio recording.
	 */
	public static final int NOTIFICATION_RECORDING_ID = 0x67;

	/**
	 * The notification id for notification : background processing
	 */
	public static final int NOTIFICATION_BACKGROUND_PROCESSING_ID = 0x68;

	/**
	 * The notification id for notification : background processing, completed
	 */
	public static final int NOTIFICATION_BACKGROUND_PROCESSING_COMPLETED_ID = 0x69;
	
	/**
	 * Globals passes this as the cache name for background processing commands, so renaming it
	 * points at a different cache.
	 */
	public static final String BACKGROUND_PROCESSING_COMMAND_CAHCE_NAME = "bgp";

}
