/*
 * Keeps a process-wide registry of DirectoryCacheSet instances keyed by cache name, creating a
 * directory for each under the given path on first request. A later request with the same name
 * returns the existing set and ignores the new path and serializer. closeCache removes the name
 * and closes the set, after which the same name can be created again.
 */
package ixlevel.serialization.persist;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ixlevel.serialization.Serializer;

public class DirectoryCacheFactory {

	private static Map caches = new HashMap();

    public static void closeCache(DirectoryCacheSet directoryCacheSet) {
        caches.remove(directoryCacheSet.getName());
        directoryCacheSet.close();
    }

    public static DirectoryCacheSet getCache(String cacheName) {
		return (DirectoryCacheSet) caches.get(cacheName);
	}

    @SuppressWarnings("ResultOfMethodCallIgnored")
	@SuppressLint("NewApi")
	public static DirectoryCacheSet getOrCreateCache(String path, String cacheName, Serializer serializer) throws IOException {

        DirectoryCacheSet directoryCacheSet = (DirectoryCacheSet) caches.get(cacheName);

        if (directoryCacheSet == null) {

            File directory = new File(path, cacheName);

            // The result of mkdirs is ignored because the access checks below reject a directory
            // that could not be made.
            if (!directory.isDirectory()) {
                directory.mkdirs();
            }

            // File.canExecute() is not available on API level 8
            if (android.os.Build.VERSION_CODES.FROYO == android.os.Build.VERSION.SDK_INT) {
                if (!(directory.canRead() && directory.canWrite())) {
                    throw new IOException("Cannot access " + directory);
                }
            }
            else {
                if (!(directory.canExecute() && directory.canRead() && directory.canWrite())) {
                    throw new IOException("Cannot access " + directory);
                }
            }

            // Construction loads every file already in the directory before the set is registered.
            directoryCacheSet = new DirectoryCacheSet(cacheName, directory, serializer);
            caches.put(cacheName, directoryCacheSet);

        }

		return directoryCacheSet;
	}

}
