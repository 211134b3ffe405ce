/*
 * Holds process-wide state behind a lazily created singleton: the application context, one event
 * Bus, the recordings directory path and a cache of background processing commands. The
 * constructor resolves the root directory once; with none it shows a toast and leaves the path
 * null, otherwise it creates the directory and initializes the recording database provider. The
 * command cache is built on first request in the app's files directory and sorted by timestamp.
 */
package ixlevel.media.audiorecorder;

import android.content.Context;

import com.squareup.otto.Bus;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audio.services.AudioBackgroundProcessingService.ProcessingCommand;
import ixlevel.serialization.GsonSerializer;
import ixlevel.serialization.persist.DirectoryCacheFactory;
import ixlevel.serialization.persist.DirectoryCacheSet;
import ixlevel.utils.Utils;
import ixlevel.utils.log.L;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.ToastManager;

public class Globals {

	/**
	 * Null when no root directory was found; otherwise ends with a separator, e.g. root "/r" gives
	 * "/r/recording/", so file names can be appended directly.
	 */
	public final String audioFileDirPath;

	private static Globals instance;

	/**
	 * The application context is kept, not the caller's, so the singleton does not hold an
	 * activity.
	 */
	private final Context appContext;

	public final Bus bus;

	private DirectoryCacheSet backgroundProcessingSet;

	private Globals(Context context) {

		appContext = context.getApplicationContext();
		
		bus = new Bus();

		File rootDir = FileUtils.getRootDirectory(context);

		if (rootDir == null) {

			L.e("No audio directory available");

			ToastManager.getInstance().showLongToast(context,
					R.string.error_content_required);

			audioFileDirPath = null;

		} else {

			audioFileDirPath = rootDir.getAbsolutePath() + File.separator
					+ Constants.RECORDING_ROOT_DIR_NAME + File.separator;

			File f = new File(audioFileDirPath);

			if (!f.exists())
				f.mkdirs();
			
			// Runs only when a root directory was found.
			RecordingDatabaseProvider.init();

		}
	}

	/**
	 * Synchronized so concurrent first calls build a single instance; only the first caller's
	 * context is used.
	 */
	public static synchronized Globals getInstance(Context context) {
		if (instance == null)
			instance = new Globals(context);
		return instance;
	}
	
	public DirectoryCacheSet getBackgroundProcessingSet() {

		if (backgroundProcessingSet == null) {

			try {
				backgroundProcessingSet = DirectoryCacheFactory.getOrCreateCache(
						appContext.getFilesDir().getAbsolutePath(),
						Constants.BACKGROUND_PROCESSING_COMMAND_CAHCE_NAME,
						GsonSerializer.newInstance(ProcessingCommand.class));
			} catch (IOException e) {
				e.printStackTrace();
			}

			// newest commands first
			backgroundProcessingSet.setSortOrder(new Comparator<ProcessingCommand>() {

				@Override
				public int compare(ProcessingCommand lhs,
						ProcessingCommand rhs) {
					// Arguments go in as (rhs, lhs), the reverse of the parameter order.
					return Utils.signum(rhs.timestamp, lhs.timestamp);
				}

			});

		}

		return backgroundProcessingSet;
	}
}
