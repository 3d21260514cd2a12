/*
 * Runs a download by handing the map client's registerGeofences call to the executor, with a
 * UiDownloadReporter that relays the client's progress callbacks to the listener on the main
 * thread.
 */
package app.update.loader.impl;

import app.map.callback.MapListener;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.update.loader.Downloader;

/**
 * Downloader that calls the map client on the executor and reports back
 * on the main thread.
 */
public class ThreadedDownloader implements Downloader
{
    private final TaskExecutor executor;
    /**
     * Package-private so UiDownloadReporter can post listener calls through it.
     */
    final MainThreadPoster mainThread;
    private final MapListener client;

    public ThreadedDownloader(TaskExecutor executor, MainThreadPoster mainThread, MapListener client) {
        this.executor = executor;
        this.mainThread = mainThread;
        this.client = client;
    }

    @Override
    public void download(int index, DownloadListener listener) {
        executor.execute(() -> {
            client.registerGeofences(new UiDownloadReporter(this, listener, index));
        });
    }
}
