/*
 * Copies a recorded audio file into a public external folder picked by option and registers the
 * copy in the MediaStore audio table, flagged as a ringtone, alarm or notification. doInBackground
 * does the copy and the insert, and returns false when the copy gives no path or the insert gives
 * no Uri. onPreExecute tells each listener the task started, and onPostExecute hands the result to
 * each listener and then clears the list. The Object-typed overrides cast their arguments and
 * forward to the typed overloads.
 */
package ixlevel.tasks;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.commons.task.Task;
import ixlevel.commons.task.TaskListener;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.resource.FileUtils;

public class AddAsAsyncTask extends Task {

    private final String appName;
    private final AudioRecordMetadata recordMetadata;

    private final int option;
    private final Context appContext;

    public AddAsAsyncTask(int option, String appName, AudioRecordMetadata recordMetadata, Context appContext) {
        super();

        // The context must be the Application instance, which the assertion checks; it is kept for
        // the task's lifetime and used only for its ContentResolver.
        Assertion.assertTrue(appContext instanceof Application);

        this.option = option;
        this.appName = appName;
        this.appContext = appContext;
        this.recordMetadata = recordMetadata;
    }

    protected Boolean doInBackground(Void... nothing) {
        final String recordLocation = this.recordMetadata.filePath;
        // DCIM is used when option is not 0, 1 or 2, and then all three flags stay false.
        String extFolder = Environment.DIRECTORY_DCIM;
        boolean isRingtone = false, isAlarm = false, isNotification = false;

        // Option 0 maps to Ringtones, 1 to Alarms and 2 to Notifications, and each of these sets
        // exactly one of the three flags.
        switch (this.option) {
            case 0:
                extFolder = Environment.DIRECTORY_RINGTONES;
                isRingtone = true;
                break;
            case 1:
                extFolder = Environment.DIRECTORY_ALARMS;
                isAlarm = true;
                break;
            case 2:
                extFolder = Environment.DIRECTORY_NOTIFICATIONS;
                isNotification = true;
                break;
        }

        String pathString = FileUtils.copyAudioFile(recordLocation, extFolder);

        // A null path ends the task with false before anything is inserted.
        if (pathString == null) {
            return false;
        }

        File file = new File(pathString);

        // Time to add the file to the database
        ContentValues values = new ContentValues();
        // Size and duration come from the source record's metadata rather than from the copied
        // file, and the MIME type is always audio/mpeg whatever the source format.
        values.put(MediaStore.MediaColumns.DATA, pathString);
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, this.recordMetadata.fileSizeInBytes);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, this.appName);
        values.put(MediaStore.Audio.Media.DURATION, this.recordMetadata.recordLengthInMillis);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
        values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // Picks the audio content URI for the storage volume that holds the copied path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(pathString);
        Uri newUri = this.appContext.getContentResolver().insert(uri, values);

        // A null Uri means no row was inserted; the copied file stays on disk in that case.
        if (newUri == null) {
            return false;
        }

        return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are cast to Void[] and forwarded, so callers must pass no arguments or a Void
        // array.
        return doInBackground((Void[]) params);
    }

    protected void onProgressUpdate(Integer... currentProgress) {
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onProgressUpdate((Integer[]) values);
    }

    protected void onPostExecute(Boolean result) {
        // Listeners are cleared after being notified, so the task keeps no references to them once
        // it finishes.
        for (TaskListener tasklistener : this.listeners) {
            tasklistener.onTaskFinished(result);
        }

        this.listeners.clear();
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        // The superclass runs first, then each listener gets onTaskStarted.
        super.onPreExecute();
        for (TaskListener tasklistener : this.listeners) {
            tasklistener.onTaskStarted();
        }
    }
}
