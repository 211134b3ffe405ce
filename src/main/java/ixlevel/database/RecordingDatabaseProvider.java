package ixlevel.database;

import android.net.Uri;

import ixlevel.audio.database.BaseRecordingDatabaseProvider;

/**
 * Each construction re-registers the patterns on the shared static matcher.
 */
public class RecordingDatabaseProvider extends BaseRecordingDatabaseProvider {
	
	private static final String AUTHORITY = "ixlevel.audiochanger.recording.provider";
	
	public RecordingDatabaseProvider() {
		super();
		init();
	}
	
	/**
	 * Initializes the content uri and uri matching patterns
	 */
	public static void init() {
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
		// AUDIOS matches the whole table; AUDIOY_ID matches one row, since # accepts only digits.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH, AUDIOS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", AUDIOY_ID);
	}
	
}
