package ixlevel.audio.source;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A read-only InputStream over a file that can also jump to any byte offset.
 */
public class RandomAccessFileInputStream extends InputStream {

    private final RandomAccessFile file;

    public RandomAccessFileInputStream(String filePath) throws FileNotFoundException {
        file = new RandomAccessFile(filePath, "r");
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return file.read(buffer, offset, length);
    }

    /**
     * Skips forward, never past the end of the file, e.g. skipping 100 bytes 40 bytes before the
     * end skips 40.
     */
    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        final long position = file.getFilePointer();
        final long target = Math.min(position + n, file.length());
        file.seek(target);
        return target - position;
    }

    /**
     * Moves to an absolute byte offset from the start of the file.
     */
    public void seek(long position) throws IOException {
        file.seek(position);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
