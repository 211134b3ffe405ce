/*
 * Deletes a list of recordings on a background run: for each item it removes the file from disk if
 * present and then deletes the item's row. The row is deleted from the app's recording provider or
 * from the MediaStore external audio table, depending on source. The result is always true, and
 * listeners get the same start and finish notifications as in the add task.
 */
package ixlevel.tasks;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.commons.task.Task;
import ixlevel.commons.task.TaskListener;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.ui.adapters.RecordingListViewAdapter;
import ixlevel.utils.assertion.Assertion;

public class DeleteRecordingAsyncTask extends Task {

    private final List items;
    private final Context appContext;
    private final int source;

    public DeleteRecordingAsyncTask(Context appContext, List items, int source) {
        super();

        Assertion.assertTrue(appContext instanceof Application);

        this.appContext = appContext;
        this.items = items;
        this.source = source;
    }

    protected Boolean doInBackground(Void... nothing) {
        // The list is raw, so every element must be an AudioRecordMetadata or the cast throws.
        Iterator iterator = this.items.iterator();

        while (iterator.hasNext()) {
            AudioRecordMetadata metadata = (AudioRecordMetadata) iterator.next();
            File file = new File(metadata.filePath);

            // A missing file is skipped, and the result of delete is ignored; the row is removed
            // either way.
            if (file.exists()) {
                file.delete();
            }

            // Any source other than AUDIO_SOURCE_RECORDING is treated as a MediaStore entry.
            if (this.source == RecordingListViewAdapter.AUDIO_SOURCE_RECORDING) {
                // The selection is built from the id, so id 42 gives "_id=42".
                this.appContext.getContentResolver().delete(RecordingDatabaseProvider.CONTENT_URI, "_id=" + metadata.id, null);
            } else {
                // The id is appended as the last path segment of the external audio URI,
                // addressing that single row.
                Uri fileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, metadata.id);
                this.appContext.getContentResolver().delete(fileUri, null, null);
            }
        }

        // True is returned even if no file or row was actually removed.
        return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground((Void[]) params);
    }

    protected void onProgressUpdate(Integer... currentProgress) {
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onProgressUpdate((Integer[]) values);
    }

    protected void onPostExecute(Boolean result) {
        // Each listener gets the result, then the list is cleared.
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
        super.onPreExecute();
        for (TaskListener tasklistener : this.listeners) {
            tasklistener.onTaskStarted();
        }
    }
}
