/*
 * Runs content-provider writes for recordings on one background thread, so callers never block on
 * SQLite. Because that single thread takes tasks in the order they were submitted, the writes run
 * in that order too. One instance per process, reached through getInstance, keeps that queue
 * shared by all callers.
 */
package ixlevel.audio.database;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DatabaseExecutor {

    private static DatabaseExecutor instance;
    private final Executor executor = Executors.newSingleThreadExecutor();
    final Context appContext;

    private DatabaseExecutor(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity that was
        // passed in.
        appContext = context.getApplicationContext();
    }

    /**
     * The context from the first call is the one kept; later calls get the same instance whatever
     * context they pass.
     */
    public static synchronized DatabaseExecutor getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseExecutor(context);
        }
        return instance;
    }

    public void addRecord(final AudioRecordMetadata metadata){
        addRecord(metadata, null);
    }

    public void addRecord(final AudioRecordMetadata metadata, final DatabaseUpdatedListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                appContext.getContentResolver().insert(BaseRecordingDatabaseProvider.CONTENT_URI,
                        metadata.createContentValues());
                // The listener runs on the background thread, after the insert returns.
                if(listener != null){
                    listener.onUpdated();
                }
            }
        });
    }

    public void removeRecord(final AudioRecordMetadata metadata){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Deletes through the whole-table Uri with the id written into the selection; for
                // example, id 5 gives "_id=5".
                appContext.getContentResolver().delete(BaseRecordingDatabaseProvider.CONTENT_URI,
                        Database.KEY_ROWID + "=" + metadata.id, null);

            }
        });
    }

    public void updateRecord(final AudioRecordMetadata metadata){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                appContext.getContentResolver().update(BaseRecordingDatabaseProvider.CONTENT_URI,
                        metadata.createContentValues(), Database.KEY_ROWID + "=" + metadata.id, null);
            }
        });
    }

    public interface DatabaseUpdatedListener {
        void onUpdated();
    }
}
