package ixlevel.ui.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ixlevel.AppHost;
import ixlevel.TestAudio;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.DatabaseExecutor;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The lists of MainActivity as the tests of the list jobs see them; rows put in as the app stores them. */
public final class ListHost {

    private ListHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity shown, on the given tab, with that tab's list loaded and laid out. */
    public static ActivityController<MainActivity> start(int tab) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        AppHost.waitFor(() -> page(controller.get(), tab) != null && list(controller.get(), tab).getCount() > 0);
        return controller;
    }

    public static AudioListFragment page(MainActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        return (AudioListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_main")
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab);
    }

    public static ListView list(MainActivity activity, int tab) {
        return page(activity, tab).listView;
    }

    /** The names the rows of a tab show, top to bottom. */
    public static List<String> names(MainActivity activity, int tab) {
        ListView list = list(activity, tab);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.list_item_name)).getText().toString());
        }
        return names;
    }

    /** The titles of the strip of MenuItems that the row's More button opens. */
    public static List<String> strip(View row) {
        List<String> titles = new ArrayList<>();
        ViewGroup menus = (ViewGroup) row.findViewById(R.id.list_item_menu_view);
        for (int i = 0; i < menus.getChildCount(); i++) {
            titles.add(((TextView) menus.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    /** Opens a shown row's strip and taps the item of that title. */
    public static void tapRowMenu(MainActivity activity, int tab, int row, String title) {
        View view = list(activity, tab).getChildAt(row);
        view.findViewById(R.id.list_item_more).performClick();
        int index = strip(view).indexOf(title);
        ((ViewGroup) view.findViewById(R.id.list_item_menu_view)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Renames a row through its menu and the rename dialog. */
    public static void rename(MainActivity activity, int tab, int row, String newName) {
        tapRowMenu(activity, tab, row, "Rename");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_rename_name_edit)).setText(newName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A recording as the recorder leaves it: a WAV file of the given seconds and a tb_recordings row. */
    public static AudioRecordMetadata addRecording(String name, long time, double seconds) throws Exception {
        File file = TestAudio.writeWav(new File(Globals.getInstance(app()).audioFileDirPath, name),
                TestAudio.sine(440, 0.5, 8000, seconds), 8000);
        AudioRecordMetadata item = new AudioRecordMetadata();
        item.fileName = name;
        item.filePath = file.getAbsolutePath();
        item.recordTimestampMillis = time;
        item.recordLengthInMillis = (long) (seconds * 1000);
        item.fileSizeInBytes = file.length();
        item.recordSampleRate = 8000;
        AtomicBoolean added = new AtomicBoolean();
        DatabaseExecutor.getInstance(app()).addRecord(item, () -> added.set(true));
        AppHost.waitFor(added::get);
        return item;
    }

    /** A device audio file and its media store row; returns the row's Uri. */
    public static Uri addMedia(String name, long dateAddedSeconds, double seconds) throws Exception {
        File file = TestAudio.writeWav(new File(app().getExternalFilesDir(null), "music/" + name),
                TestAudio.sine(440, 0.5, 8000, seconds), 8000);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAddedSeconds);
        values.put(MediaStore.Audio.Media.DURATION, (long) (seconds * 1000));
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        return app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The values of one column of a table's rows, in _id order. */
    public static List<String> column(Uri table, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(table, new String[] {column}, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    public static Uri recordings() {
        Globals.getInstance(app());
        return RecordingDatabaseProvider.CONTENT_URI;
    }
}
