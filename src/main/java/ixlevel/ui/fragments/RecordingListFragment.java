/*
 * Lists the app's own recordings on top of AudioListFragment, using source AUDIO_SOURCE_RECORDING.
 * A CursorLoader queries RecordingDatabaseProvider, ordered by the saved sort preference, and each
 * finished cursor is swapped into the adapter. A floating record button posts
 * StartRecordButtonEvent on the shared bus and is hidden once an item is clicked. The options menu
 * offers a sort dialog and a settings screen.
 */
package ixlevel.ui.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ixlevel.audio.database.RecordingDatabase;
import ixlevel.commons.views.FloatingActionButton;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.SettingsActivity;
import ixlevel.ui.adapters.RecordingListViewAdapter;
import ixlevel.ui.events.RecordButtonEvent;
import ixlevel.utils.ui.DialogUtils;

public class RecordingListFragment extends AudioListFragment {
	private FloatingActionButton recordButton;

	final void onStartRecordButtonPressed() {
		Globals.getInstance(getActivity()).bus.post(new RecordButtonEvent.StartRecordButtonEvent());
	}

	@Override
	protected int getSource() {
		return RecordingListViewAdapter.AUDIO_SOURCE_RECORDING;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 with this fragment as callbacks, so onCreateLoader, onLoadFinished and
		// onLoaderReset below drive the list.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		String orderStr;
		// Maps the sort preference to an SQL ORDER BY on the rtime, size or name column. Any
		// unrecognised value falls back to "rtime DESC", the same order as SORT_ORDER_TIME_DESC.
		switch (P.getRecordingListSortOrder(getActivity())) {
		case P.SORT_ORDER_TIME_DESC:
			orderStr = "rtime DESC";
			break;
		case P.SORT_ORDER_TIME_ASEC:
			orderStr = "rtime ASC";
			break;
		case P.SORT_ORDER_SIZE_DESC:
			orderStr = "size DESC";
			break;
		case P.SORT_ORDER_SIZE_ASEC:
			orderStr = "size ASC";
			break;
		case P.SORT_ORDER_NAME_DESC:
			orderStr = "name DESC";
			break;
		case P.SORT_ORDER_NAME_ASEC:
			orderStr = "name ASC";
			break;
		default:
			orderStr = "rtime DESC";
			break;
		}
		return new CursorLoader(getActivity(), RecordingDatabaseProvider.CONTENT_URI,
				RecordingDatabase.DATABASE_COLUMNS, null, null, orderStr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent layout holds the record button, which this list makes visible and wires to
		// start recording.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		recordButton = (FloatingActionButton) v.findViewById(R.id.recorder_button);
		recordButton.setVisibility(View.VISIBLE);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartRecordButtonPressed();
			}
		});
		return v;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		// hide is called only when the button is actually showing.
		if (recordButton.isShown()) {
			recordButton.hide(true);
		}
		super.onItemClick(parent, v, pos, id);
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// A null cursor makes the adapter stop using the cursor the loader is releasing.
		adapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sort_recording_list:
			// The dialog preselects the current sort order and passes the chosen index to
			// adapter.sort.
			DialogUtils.showSingleChoiceList(getActivity(), R.string.sort_by, R.array.sort_by_menu_array,
					P.getRecordingListSortOrder(getActivity()), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							adapter.sort(getActivity(), which);
							dialog.dismiss();
						}
					});
			return true;
		case R.id.settings:
			SettingsActivity.startActivity(getActivity());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.settings);
		// The settings item may be absent from the inflated menu, hence the null check.
		if (item != null) {
			item.setVisible(true);
		}
	}

}
