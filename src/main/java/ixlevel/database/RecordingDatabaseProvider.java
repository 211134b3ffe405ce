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
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tb_recordings");
		// Code 10 matches the whole tb_recordings table; 20 matches one row, since # accepts only
		// digits.
		sURIMatcher.addURI(AUTHORITY, "tb_recordings", 10);
		sURIMatcher.addURI(AUTHORITY, "tb_recordings/#", 20);
	}
	
}
