/*
 * Deletes files in the background on one lazily created, process-wide single-thread executor.
 * Deletions therefore run one at a time in submission order, and the caller never waits.
 */
package ixlevel.utils.resource;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileExecutor {

    private static FileExecutor instance;
    private final Executor executor;

    /**
     * synchronized keeps concurrent first calls from creating two executors.
     */
    public synchronized static FileExecutor getInstance() {
        if (instance == null) {
            instance = new FileExecutor();
        }
        return instance;
    }

    private FileExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    public void deleteFile(String filePath) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }
}
