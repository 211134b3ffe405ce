/*
 * Turns contextual-menu choices on a recording list into file, database and media-store
 * operations. The adapter's listener callbacks send each pick through handleChoice, which
 * dispatches by action id to one handler per action. Most handlers read the item from the adapter
 * by position and open a dialog that does the work in its callback. Recordings of type
 * AUDIO_SOURCE_RECORDING are kept in sync through DatabaseExecutor, and other items through the
 * external MediaStore audio table. Conversions go to a background processing helper that the
 * constructor creates and initialises and reset() releases, and the "more" list needs
 * setExtendedMenuItems to be called first.
 */
package ixlevel.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.DatabaseExecutor;
import ixlevel.media.audio.services.AudioBackgroundProcessingServiceHelper;
import ixlevel.media.audiorecorder.Constants;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.EditorActivity;
import ixlevel.ui.adapters.MenuItemHelper;
import ixlevel.ui.adapters.RecordingListViewAdapter;
import ixlevel.ui.events.SetAsEvents;
import ixlevel.utils.Utils;
import ixlevel.utils.resource.FileExecutor;
import ixlevel.utils.resource.FileRenameCallback;
import ixlevel.utils.ui.DialogUtils;
import ixlevel.utils.ui.EnterFileNameCallback;
import ixlevel.utils.ui.ToastManager;

/** contextual menu handler */
public class ContextMenuHandler implements RecordingListViewAdapter.Listener {
	private final ListView listView;
	private final View emptyView;
	private final AudioBackgroundProcessingServiceHelper processingServiceHelper;
	/**
	 * Parallel to menuMoreItemNames: the row clicked at index i in the "more" dialog runs action
	 * menuMoreItemIds[i]. Both arrays stay null until setExtendedMenuItems is called.
	 */
	int[] menuMoreItemIds;
	private String[] menuMoreItemNames;
	final RecordingListViewAdapter adapter;
	final Activity activity;

	public ContextMenuHandler(Activity activity, ListView listView, RecordingListViewAdapter adapter, View emptyView) {
		this.activity = activity;
		this.listView = listView;
		this.adapter = adapter;
		this.emptyView = emptyView;

		// The helper is created and initialised once per handler and is used by applyConvert;
		// reset() tears it down.
		processingServiceHelper = new AudioBackgroundProcessingServiceHelper(activity);
		processingServiceHelper.init();
	}

	/**
	 * Called both from onMenuItemClicked and from the "more" dialog, so ids from the extended list
	 * reuse the same handlers. An action id that matches no case is ignored.
	 */
	final void handleChoice(int pos, int action, int listType) {
		switch (action) {
		case MenuItemHelper.MENU_ID_FILTER:
			onMenuFilterClicked(pos, listType);
			return;
		case MenuItemHelper.MENU_ID_RENAME:
			onRename(pos, listType);
			return;
		case MenuItemHelper.MENU_ID_SHARE:
			onMenuShareClicked(pos);
			return;
		case MenuItemHelper.MENU_ID_SET_AS:
			onMenuSetAsClicked(pos);
			return;
		case MenuItemHelper.MENU_ID_CONVERT:
			onConvert(pos);
			return;
		case MenuItemHelper.MENU_ID_DELETE:
			onDelete(pos, listType);
			return;
		case MenuItemHelper.MENU_ID_MORE:
			onMenuMoreClicked(pos, listType);
			return;
		}
	}

	private void onConvert(final int pos) {
		int menuArray = R.array.convert_options_menu_array;
		// On API 18 and higher a longer options array is shown. The chosen index, with 0
		// preselected, is passed to onConvertOptionsSelected.
		if (Utils.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			menuArray = R.array.convert_options_menu_array_plus_opus;
		}
		DialogUtils.showSingleChoiceList(activity, R.string.convert, menuArray, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onConvertOptionsSelected(pos, which);
						dialog.dismiss();
					}
				});
	}

	/**
	 * type is the dialog index: 1, 2 and 3 map to the AAC-LC, AAC-HE and AAC-ELD filters, all with
	 * the ".m4a" extension. Any other index maps to PCM WAV. For example, index 0 on "song.WAV"
	 * hits the case-insensitive ".wav" check, shows a toast and returns before any name prompt.
	 */
	final void onConvertOptionsSelected(int pos, int type) {
		final String extension;
		final int filter;
		final AudioRecordMetadata item = adapter.getItem(pos);

		switch (type) {
		case 1:
			filter = Constants.FILTER_CONVERT_AAC_LC_M4A;
			extension = ".m4a";
			break;
		case 2:
			filter = Constants.FILTER_CONVERT_AAC_HE_M4A;
			extension = ".m4a";
			break;
		case 3:
			filter = Constants.FILTER_CONVERT_AAC_ELD_M4A;
			extension = ".m4a";
			break;
		default:
			if (item.filePath.toLowerCase().endsWith(".wav")) {
				ToastManager.getInstance().showLongToast(activity, R.string.alert_already_wav);
				return;
			}
			filter = Constants.FILTER_CONVERT_PCM_WAV;
			extension = ".wav";
			break;
		}

		Globals g = Globals.getInstance(activity);
		// The output name is asked for in the app's audio directory with the chosen extension.
		// Conversion starts only once a name is entered, and cancelling just shows a toast.
		DialogUtils.enterNameDialog(activity, g.audioFileDirPath, extension, new EnterFileNameCallback() {
			@Override
			public void onNameEntered(String outputPath, String name) {
				applyConvert(item.filePath, outputPath, filter);
			}

			@Override
			public void onNameCancalled() {
				ToastManager.getInstance().showShortToast(activity, R.string.cancelled);
			}
		});
	}

	/** Handle delete contextual menu action */
	private void onDelete(final int pos, final int listType) {
		DialogUtils.askConfirm(activity, R.string.dialog_recording_delete_title, R.string.really_delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The item is read before removeItem, which would otherwise shift the
						// position to a different entry. Then the file is deleted and the matching
						// database record or MediaStore row, found by item.id, is removed.
						final AudioRecordMetadata item = adapter.getItem(pos);
						adapter.removeItem(pos);
						FileExecutor.getInstance().deleteFile(item.filePath);
						if (listType == RecordingListViewAdapter.AUDIO_SOURCE_RECORDING) {
							DatabaseExecutor.getInstance(activity).removeRecord(item);
						} else {
							Uri base = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
							activity.getContentResolver().delete(base, null, null);
						}
					}
				});
	}

	/** Handle rename contextual menu action */
	private void onRename(final int pos, final int listType) {
		final AudioRecordMetadata record = adapter.getItem(pos);
		File file = new File(record.filePath);
		DialogUtils.renameDialog(activity, file, new FileRenameCallback() {
			@Override
			public void onRenameFinished(boolean finished, String newpath) {
				if (finished) {
					// The record is updated in place with the new path and name, pushed back to
					// the adapter, then saved either to the database or to the MediaStore DATA and
					// DISPLAY_NAME columns of its row.
					record.filePath = newpath;
					record.fileName = new File(newpath).getName();
					adapter.updateItem(pos, record);
					if (listType == RecordingListViewAdapter.AUDIO_SOURCE_RECORDING) {
						DatabaseExecutor.getInstance(activity).updateRecord(record);
					} else {
						Uri base = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, record.id);
						ContentValues values = new ContentValues();
						values.put(MediaStore.Audio.Media.DATA, record.filePath);
						values.put(MediaStore.Audio.Media.DISPLAY_NAME, record.fileName);
						activity.getContentResolver().update(base, values, null, null);
					}
				} else {
					// A failed rename only shows a toast, and cancelling does nothing.
					Toast.makeText(activity, R.string.dialog_rename_file_can_not_rename, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onRenameCancalled() {
			}
		});
	}

	/**
	 * Convert
	 */
	public void applyConvert(String input, String output, int filter) {
		// The "converting" toast appears only when the helper returns true; a false result gives
		// no feedback.
		if (processingServiceHelper.applyAudioFilter(filter, input, output)) {
			ToastManager.getInstance().showShortToast(activity, R.string.converting_in_bg);
		}
	}

	/** {@link RecordingListViewAdapter.Listener} methods */
	@Override
	public void onIconClicked(int pos, int listType) {
		// Tapping the icon toggles the row's checked state instead of opening the item.
		listView.setItemChecked(pos, !listView.isItemChecked(pos));
	}

	@Override
	public void onListEmpty(boolean empty) {
		// GONE rather than INVISIBLE, so the empty view takes no layout space while the list has
		// items.
		int visibility = empty ? View.VISIBLE : View.GONE;
		emptyView.setVisibility(visibility);
	}

	public void onMenuFilterClicked(int pos, int listType) {
		// The editor gets every path in the adapter plus the position, not just the selected file.
		EditorActivity.startEditActivity(activity, adapter.getAllAudioPaths(), pos, listType, true);
	}

	@Override
	public void onMenuItemClicked(int pos, int action, int listType) {
		handleChoice(pos, action, listType);
	}

	public void onMenuMoreClicked(final int pos, final int listType) {
		adapter.getItem(pos);
		// The list has no title (-1). The clicked index is mapped through menuMoreItemIds and
		// dispatched again through handleChoice.
		DialogUtils.showList(activity, -1, menuMoreItemNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int action) {
				handleChoice(pos, menuMoreItemIds[action], listType);
			}
		});
	}

	public void onMenuSetAsClicked(int pos) {
		final AudioRecordMetadata item = adapter.getItem(pos);
		DialogUtils.showList(activity, R.string.set_as, R.array.set_as_options_menu_array,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set-as is not done here: an event carrying the chosen option index and
						// the item is posted on the shared bus for its subscribers.
						Globals.getInstance(activity).bus
								.post(new SetAsEvents.StartSetAsEvent(which, item));
					}
				});
	}

	public void onMenuShareClicked(int pos) {
		AudioRecordMetadata item = adapter.getItem(pos);

		Uri uri = Uri.fromFile(new File(item.filePath));
		Intent intent = ShareCompat.IntentBuilder.from(activity).setStream(uri).setType("audio/*")
				.setChooserTitle(activity.getString(R.string.share_this)).createChooserIntent();
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(activity, activity.getString(R.string.no_app_found_for_action), Toast.LENGTH_SHORT).show();
		}
	}

	public void reset() {
		processingServiceHelper.reset();
	}

	/**
	 * Must be called before the "more" action is used; the two arrays must be the same length and
	 * in the same order.
	 */
	public void setExtendedMenuItems(String[] menuMoreItemNames, int[] menuMoreItemIds) {
		this.menuMoreItemNames = menuMoreItemNames;
		this.menuMoreItemIds = menuMoreItemIds;
	}
}
