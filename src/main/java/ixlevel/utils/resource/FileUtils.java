/*
 * Helpers for files and storage: copying or moving files with a byte-buffer loop, picking the
 * writable external files directory with the most free space, and building path strings from
 * timestamps, suffixes or numbered names. getExternalFilePathUsingCurrentTime chains
 * getRootDirectory, getStorageSpaceBytes and isExternalStorageWritable with TimeUtils to produce a
 * path, creating its directory on the way. Copy and move report failure through a null or false
 * result instead of exceptions. The remaining path helpers only manipulate strings, except
 * getUniqueFilePath, which checks which candidate files exist.
 */
package ixlevel.utils.resource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ixlevel.utils.datetime.TimeUtils;

public class FileUtils {

    /**
     * @warning This method can block if the file copy size is too large.
     *
     * @return path of new file
     */
    public static String copyAudioFile(String audioFilePath, String outPutFilePath) {
        // The argument names a directory under the shared external storage root, not a full path,
        // and that directory is created with its parents when missing.
        File path = Environment.getExternalStoragePublicDirectory(outPutFilePath);
        if (!path.exists()) {
            path.mkdirs();
        }
        File audioFile = new File(audioFilePath);
        File file = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // A missing source leaves file null, so the method returns null and writes nothing to
            // the destination.
            if (audioFile.exists()) {
                inputStream = new FileInputStream(audioFile.getAbsolutePath());
                // The copy keeps the source's file name, and FileOutputStream truncates any
                // same-named file already in the destination directory.
                file = new File(path, audioFile.getName());
                outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[2 * 1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
                outputStream.close();
            }
            if (file != null) {
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            // Any I/O failure closes whichever streams were opened, without throwing further, and
            // the method returns null.
            StreamUtils.closeQuietly(inputStream);
            StreamUtils.closeQuietly(outputStream);
        }
        return null;
    }

    public static boolean moveFileFromOneLocationToAnother(File fileFrom, File fileTo) {
        // A missing source is no move: neither the rename nor the copy below can do it.
        boolean result = fileFrom.exists();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // renameTo is tried first, and it can fail, for example across filesystems. Only then is
        // the content copied and the source deleted.
        if (!fileFrom.renameTo(fileTo)) {
            try {
                // A missing source skips the copy, and result is already false from the existence
                // check above.
                if (fileFrom.exists()) {
                    inputStream = new FileInputStream(fileFrom.getAbsolutePath());
                    outputStream = new FileOutputStream(fileTo.getAbsolutePath());
                    byte[] buffer = new byte[1444];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    inputStream.close();
                    outputStream.close();
                    // The source is deleted only after the copy and both closes succeed, so a
                    // failed copy leaves it in place.
                    fileFrom.delete();
                }
            } catch (Exception e) {
                StreamUtils.closeQuietly(inputStream);
                StreamUtils.closeQuietly(outputStream);
                // A failure while copying makes the result false even though the source existed.
                result = false;
            }
        }

        return result;
    }

    /**
     * Contain getRootDirectory method, it must be called in worker thread
     */
    public static String getExternalFilePathUsingCurrentTime(Context context, String directoryName) {
        // Null when no external files directory is both present and mounted.
        File externalRootFile = getRootDirectory(context);
        if (externalRootFile == null) {
            return null;
        }
        String uniqueTimeName = TimeUtils.getCurrentTimeStringForFileName();
        // For example, directoryName "rec" yields the directory "<root>/rec", and the returned
        // path adds the yyMMdd_HHmmss stamp as the file name.
        File dir = new File(externalRootFile + File.separator + directoryName);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        // The returned path has no extension, and the file itself is not created.
        File file = new File(externalRootFile + File.separator + directoryName, uniqueTimeName);
        return file.getAbsolutePath();
    }

    public static String getExternalFilePathUsingOriginalNameAndFilterName(String inputFilePath, String methodName) {
        // For example, "/a/song.mp3" with "echo" gives "/a/song_echo": the extension is dropped,
        // and a path without a dot keeps its full text.
        int dotLastIndex = inputFilePath.lastIndexOf(".");
        String originalPath = inputFilePath;
        if (dotLastIndex != -1) {
            originalPath = inputFilePath.substring(0, dotLastIndex);
        }
        return originalPath + "_" + methodName;
    }


    private static boolean isExternalStorageWritable(File file) {
        // The storage state is read for the volume holding the file, and only MEDIA_MOUNTED
        // counts, so read-only mounts are rejected.
        String state = EnvironmentCompat.getStorageState(file);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * NewApi is suppressed because the getAvailableBytes call is guarded by the SDK check below.
     */
    @SuppressLint("NewApi")
    public static long getStorageSpaceBytes(File file) {
        // -1 stays as the result when StatFs rejects the path with IllegalArgumentException.
        long availableSpace = -1L;
        try {
            StatFs stat = new StatFs(file.getPath());
            // Before API 18 only int block counts exist, so bytes are blocks times block size. The
            // long cast keeps, for example, 1,000,000 × 4,096 = 4,096,000,000 from overflowing
            // int.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                int availableBlocks = stat.getAvailableBlocks();
                int blockSize = stat.getBlockSize();
                availableSpace = (long) availableBlocks * blockSize;
            } else {
                availableSpace = stat.getAvailableBytes();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return availableSpace;
    }

    public static File getRootDirectory(Context context) {
        // Entries can be null for storage that is unavailable, hence the skip below.
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        int rootFileIndex = -1;
        long maxSpace = 0L;
        for (int i = 0; i < files.length; i++) {

            File file = files[i];
            if (file == null) {
                continue;
            }

            long freeSpace = getStorageSpaceBytes(file);
            boolean isExternalFileWriteable = isExternalStorageWritable(file);
            // The first writable entry is always taken, even if its free space is -1. A later
            // entry replaces it only with strictly more space, so two volumes with equal space
            // keep the earlier one.
            if (isExternalFileWriteable && (rootFileIndex == -1 || freeSpace > maxSpace)) {
                rootFileIndex = i;
                maxSpace = freeSpace;
            }
        }

        // Null when no entry is non-null and mounted.
        if (rootFileIndex == -1) {
            return null;
        }
        return files[rootFileIndex];
    }

    public static String getFileExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        // For example, "dir/song.mp3" gives "mp3", and "song." gives an empty string.
        int dotLastIndex = filePath.lastIndexOf(".");
        if (dotLastIndex == -1) {
            return "";
        }
        return filePath.substring(dotLastIndex + 1);
    }

    /**
     * C:/mp3/abc.mp3 => abc
     */
    public static String getFileNameWithoutExt(String fileNameWithExtension) {
        int startIndex = 0;
        int lastIndex = fileNameWithExtension.lastIndexOf(File.separator);
        if (lastIndex != -1) {
            startIndex = lastIndex + 1;
        }

        int endIndex = fileNameWithExtension.lastIndexOf(".");
        // a dot that belongs to a directory name is not an extension
        if (endIndex == -1 || endIndex < startIndex) {
            endIndex = fileNameWithExtension.length();
        }

        // For example, in "/music/a.b/track" the last dot lies before the last separator, so the
        // result is "track". "x.tar.gz" gives "x.tar".
        return fileNameWithExtension.substring(startIndex, endIndex);
    }


    public static String getUniqueFilePath(String directoryPath, String fileName, String fileExt) {

        String resolveFileName = "";
        // Tries the bare name, then suffixes 1 through 99, for at most 100 candidates.
        int maxCheckNum = 100;

        for (int i = 0; i < maxCheckNum; i++) {
            if (i > 0) {
                // fileExt is appended as given, so it must include its dot. For example, "take"
                // with ".m4a" tries take.m4a, then take1.m4a, then take2.m4a.
                resolveFileName = fileName + i + fileExt;
            } else {
                resolveFileName = fileName + fileExt;
            }


            File targetFile = new File(directoryPath, resolveFileName);
            // Only existence is checked; the file is not created here.
            if (!targetFile.exists()) {
                return targetFile.getAbsolutePath();
            }
        }

        // Null when all 100 candidates already exist.
        return null;


    }
}
