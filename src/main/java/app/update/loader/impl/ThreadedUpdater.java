package app.update.loader.impl;

import app.map.callback.MapListener;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.update.loader.Updater;

/**
 * Updater that calls the map client on the executor and reports back
 * on the main thread.
 */
public class ThreadedUpdater implements Updater
{
    private final TaskExecutor executor;
    /**
     * Package-private so that UiUpdateReporter can post its callbacks to the main thread.
     */
    final MainThreadPoster mainThread;
    private final MapListener client;

    public ThreadedUpdater(TaskExecutor executor, MainThreadPoster mainThread, MapListener client) {
        this.executor = executor;
        this.mainThread = mainThread;
        this.client = client;
    }

    @Override
    public void update(int index, UpdateListener listener) {
        // Returns at once. The client call runs on the executor thread, and the listener hears
        // about it on the main thread only after the client reports onCleared.
        executor.execute(() -> {
            client.clearGeofences(new UiUpdateReporter(this, listener, index));
        });
    }
}
