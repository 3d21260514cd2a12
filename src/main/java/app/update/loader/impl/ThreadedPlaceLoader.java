/*
 * Loads places around a position by calling the position client's notifyPosition on the executor
 * and relaying its entered, inside and left lists back on the main thread.
 */
package app.update.loader.impl;

import app.map.callback.PositionListener;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.update.loader.PlaceLoader;
import de.valrovik.domain.entity.pos.Coord;

/**
 * Place loader that queries the position client on the executor and
 * reports the results on the main thread.
 */
public class ThreadedPlaceLoader implements PlaceLoader
{
    private final TaskExecutor executor;
    private final MainThreadPoster mainThread;
    private final PositionListener placeClient;

    public ThreadedPlaceLoader(
            TaskExecutor executor,
            MainThreadPoster mainThread,
            PositionListener client) {
        this.executor = executor;
        this.mainThread = mainThread;
        this.placeClient = client;
    }

    @Override
    public void load(Coord position, LoadListener listener) {
        executor.execute(() -> {
            placeClient.notifyPosition(position, (entered, inside, left) -> {
                // The listener is invoked through the main-thread poster rather than directly
                // inside the client's callback, and it receives the requested position along with
                // the three lists.
                mainThread.post(() -> listener.onLoaded(position, entered, inside, left));
            });
        });
    }
}
