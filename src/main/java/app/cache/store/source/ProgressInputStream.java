/*
 * Wraps an input stream, counts the bytes read through it and reports whole-percent progress
 * against a known total size. The count can start above zero to include bytes processed earlier. A
 * listener callback fires when a read crosses the next one-percent threshold, and mark and reset
 * keep the count in step with the wrapped stream.
 */
package app.cache.store.source;

import app.cache.store.Installer;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
    private final InputStream stream;
    private final Installer.ProgressListener listener;
    private final boolean hasMax;
    /**
     * Despite its name, this is the number of bytes per percent step, not the total size.
     */
    private final long maximum;
    /**
     * Bytes counted so far, including the starting amount given to the constructor.
     */
    private long current;
    /**
     * The byte count at which the next progress callback fires.
     */
    private long next;
    private long marked;

    public ProgressInputStream(InputStream stream, Installer.ProgressListener listener, long processed, long size) {
        this.stream = stream;
        this.listener = listener;
        // A size of zero or less means unknown, so there are no callbacks and getPercent returns
        // -1.
        this.hasMax = size > 0;
        // The step is rounded up so that 100 steps cover the whole size: size 1000 gives
        // (1000+99)/100 = 10, and size 50 gives 149/100 = 1.
        this.maximum = hasMax ? Math.max((size + 99) / 100, 1) : 1;
        this.current = processed;
        this.next = maximum;
    }

    private void notifyIfNeeded() {
        // At most one callback fires per read, even when a large read crosses several thresholds.
        if (hasMax && current >= next) {
            int percent = getPercent();
            listener.onProgress(percent);
            // The next threshold is the start of the following percent; with a step of 10 and a
            // count of 57, percent is 5 and next becomes 60.
            next = maximum * (percent + 1);
        }
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    public long getBytesRead() {
        return current;
    }

    public int getPercent() {
        // The result is capped at 100, which matters when the starting amount plus the bytes read
        // exceed the size.
        return hasMax ? Math.min((int) (current / maximum), 100) : -1;
    }

    @Override
    public void close() throws IOException {
        stream.close();
        super.close();
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
        // The current count is saved so that reset can roll it back together with the stream.
        marked = current;
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        int result = stream.read();

        if (result >= 0) {
            ++current;
            notifyIfNeeded();
        }

        return result;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int result = stream.read(b);

        if (result > 0) {
            current += result;
            notifyIfNeeded();
        }

        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = stream.read(b, off, len);

        if (result > 0) {
            current += result;
            notifyIfNeeded();
        }

        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
        // Only the count is rolled back, not the next threshold, so no callbacks fire until the
        // count passes that threshold again.
        current = marked;
    }

    @Override
    public long skip(long n) throws IOException {
        // InputStream.skip reads through read(byte[], int, int), so skipped bytes are counted and
        // can trigger callbacks.
        return super.skip(n);
    }

}
