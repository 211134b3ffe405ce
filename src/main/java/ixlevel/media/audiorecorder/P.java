/*
 * Reads and writes settings in two stores. Sort orders and the premium flag live in a private
 * named preference file as int and boolean, defaulting to time-descending and false. Sample rate
 * and recording format come from the default preferences as strings and are parsed to int. Setters
 * use apply, so the new value is visible in memory at once while the disk write happens in the
 * background.
 */
package ixlevel.media.audiorecorder;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Class to put / get settings
 *
 */

public class P {

	private static final String FILE_LIST_SORT_ORDER = "file_list_sort_order";

	private static final String RECORDING_LIST_SORT_ORDER = "recording_list_sort_order";

	/**
	 * Sort order codes 0 to 5; 0, time descending, is the default when nothing is stored.
	 */
	public static final int SORT_ORDER_TIME_DESC = 0;
	public static final int SORT_ORDER_TIME_ASEC = SORT_ORDER_TIME_DESC + 1;
	public static final int SORT_ORDER_SIZE_DESC = SORT_ORDER_TIME_ASEC + 1;
	public static final int SORT_ORDER_SIZE_ASEC = SORT_ORDER_SIZE_DESC + 1;
	public static final int SORT_ORDER_NAME_DESC = SORT_ORDER_SIZE_ASEC + 1;
	public static final int SORT_ORDER_NAME_ASEC = SORT_ORDER_NAME_DESC + 1;

	/**
	 * Keys in the default preferences, whose values are stored as strings.
	 */
	public static final String KEY_PREF_RECORDING_SAMPLE_RATE = "list_preference_sample_rate";

	public static final String KEY_PREF_RECORDING_FORMAT = "list_preference_recording_format";

	private static final String SHARED_PREFERENCE_FILE_NAME = "aar_shared_preference";

	private static final String PREMIUM_STATUS = "premium_status";

	public static int getFileListSortOrder(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
				Context.MODE_PRIVATE).getInt(FILE_LIST_SORT_ORDER,
				SORT_ORDER_TIME_DESC);
	}

	public static boolean getPremiumStatus(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
				Context.MODE_PRIVATE).getBoolean(PREMIUM_STATUS, false);
	}

	public static int getRecordingFormat(Context context) {

		// An unset format parses the default "0"; a stored non-numeric string makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						P.KEY_PREF_RECORDING_FORMAT, "0"));
	}

	public static int getRecordingListSortOrder(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
				Context.MODE_PRIVATE).getInt(RECORDING_LIST_SORT_ORDER,
				SORT_ORDER_TIME_DESC);
	}

	public static int getRecordingSampleRate(Context context) {

		// An unset sample rate gives 48000.
		return Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						P.KEY_PREF_RECORDING_SAMPLE_RATE, "48000"));
	}

	public static void setFileListSortOrder(Context context, int order) {

		context.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
				Context.MODE_PRIVATE).edit()
				.putInt(FILE_LIST_SORT_ORDER, order).apply();
	}

	public static void setPremiumStatus(Context context, boolean enabled) {
		context.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
				Context.MODE_PRIVATE).edit().putBoolean(PREMIUM_STATUS, enabled)
				.apply();
	}

	public static void setRecordingListSortOrder(Context context, int order) {
		context.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
				Context.MODE_PRIVATE).edit()
				.putInt(RECORDING_LIST_SORT_ORDER, order).apply();
	}
}
