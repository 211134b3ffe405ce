/*
 * Lists audio files from the MediaStore external audio table on top of the list, selection and
 * delete behaviour of AudioListFragment. Once the base class has built the adapter, a CursorLoader
 * queries the table with an ORDER BY clause built from the stored sort preference, and each
 * finished cursor is swapped into the shared adapter. The sort menu shows a single-choice dialog
 * and hands the chosen index to the adapter. The empty-state text and the options menu are
 * adjusted for this list, and getSource tags every row and event as coming from the media store.
 */
package ixlevel.ui.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.adapters.RecordingListViewAdapter;
import ixlevel.utils.ui.DialogUtils;

public class AudioFileListFragment extends AudioListFragment {

    /**
     * Each index must equal the position of its column in EXTERNAL_COLUMNS below; reordering that
     * array without renumbering these makes index-based cursor reads return the wrong column.
     */
    public static final int MEDIA_STORE_COLUMN_INDEX_ID = 0;
    public static final int MEDIA_STORE_COLUMN_INDEX_DATA = 1;
    public static final int MEDIA_STORE_COLUMN_INDEX_DISPLAY_NAME = 2;
    public static final int MEDIA_STORE_COLUMN_INDEX_TITLE = 3;
    public static final int MEDIA_STORE_COLUMN_INDEX_ARTIST = 4;
    public static final int MEDIA_STORE_COLUMN_INDEX_ALBUM = 5;
    public static final int MEDIA_STORE_COLUMN_INDEX_DATE_ADDED = 6;
    public static final int MEDIA_STORE_COLUMN_INDEX_DURATION = 7;
    public static final int MEDIA_STORE_COLUMN_INDEX_SIZE = 8;
    public static final int MEDIA_STORE_COLUMN_INDEX_IS_RINGTONE = 9;
    public static final int MEDIA_STORE_COLUMN_INDEX_IS_ALARM = 10;
    public static final int MEDIA_STORE_COLUMN_INDEX_IS_NOTIFICATION = 11;
    public static final int MEDIA_STORE_COLUMN_INDEX_IS_MUSIC = 12;

    private static final String[] EXTERNAL_COLUMNS = {
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.DATE_ADDED,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.SIZE,
            MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_ALARM,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_MUSIC
    };

    @Override
    public void onActivityCreated(@Nullable final Bundle bundle) {
        super.onActivityCreated(bundle);

        // Must follow super, which creates the adapter that onLoadFinished swaps cursors into; the
        // null bundle means onCreateLoader gets no arguments and ignores its id.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
        final String sortColumnName;
        // Maps the stored preference to an ORDER BY clause, e.g. SORT_ORDER_SIZE_DESC yields the
        // SIZE column followed by " DESC", largest files first.
        switch (P.getFileListSortOrder(getActivity())) {
            case P.SORT_ORDER_TIME_DESC:
                sortColumnName = MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC";
                break;
            case P.SORT_ORDER_TIME_ASEC:
                sortColumnName = MediaStore.Audio.AudioColumns.DATE_ADDED + " ASC";
                break;
            case P.SORT_ORDER_SIZE_DESC:
                sortColumnName = MediaStore.Audio.AudioColumns.SIZE + " DESC";
                break;
            case P.SORT_ORDER_SIZE_ASEC:
                sortColumnName = MediaStore.Audio.AudioColumns.SIZE + " ASC";
                break;
            case P.SORT_ORDER_NAME_DESC:
                sortColumnName = MediaStore.Audio.AudioColumns.DISPLAY_NAME + " DESC";
                break;
            case P.SORT_ORDER_NAME_ASEC:
                sortColumnName = MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC";
                break;
            default:
                // Any unrecognised preference value falls back to newest first, the same clause as
                // SORT_ORDER_TIME_DESC.
                sortColumnName = MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC";
                break;
        }
        // Selection and its arguments are null, so the query returns every row of the external
        // audio table, not only files this app recorded.
        return new CursorLoader(
                getActivity(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                EXTERNAL_COLUMNS,
                null,
                null,
                sortColumnName);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle bundle) {
        // super inflates the layout and assigns emptyView, so emptyView is non-null when the two
        // lines below overwrite its texts.
        final View v = super.onCreateView(inflater, container, bundle);

        // there is no record at external storage (including SD card)
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_view_line1);
        emptyText.setText(R.string.nothing_to_play_file_list_fragment);
        emptyText = (TextView) emptyView.findViewById(R.id.empty_view_line2);
        emptyText.setText(R.string.nothing_to_play_file_list_fragment_line2);

        return v;
    }

    @Override
    protected int getSource() {
        // This code goes to the adapter, to delete events and to the editor, so they treat these
        // rows as media-store entries.
        return RecordingListViewAdapter.AUDIO_SOURCE_MEDIA_STORE;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor newCursor) {
        // The loader owns the cursor; the adapter only receives it.
        adapter.swapCursor(newCursor);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Once the loader resets, its old cursor must no longer be used, so the adapter is given
        // null instead.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort_menu:
                // The current preference becomes the preselected row of the dialog.
                final int selected = P.getFileListSortOrder(getActivity());
                DialogUtils.showSingleChoiceList(getActivity(),
                        R.string.title_sort_file_list,
                        R.array.sort_order_of_file_list,
                        selected,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                // The tapped row index goes to the adapter with the activity;
                                // nothing in this fragment writes the preference or restarts the
                                // loader.
                                adapter.sort(getActivity(), i);
                                dialogInterface.dismiss();
                            }
                        });
                return true;
            default:
                // Items other than sorting, including any handled by the base class, fall through
                // to super.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after super so the base class prepares the menu first; this assumes the menu
        // contains that item, since findItem returns null when it does not.
        menu.findItem(R.id.open_file_location_menu).setVisible(false);
    }
}
