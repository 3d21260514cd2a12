package app.task.executor;

/**
 * Provides an interface to post a processing task to the main thread.
 * Threading and queuing mechanics are abstracted in the implementation
 * of the interface.
 */
public interface MainThreadPoster
{
    /**
     * Posts the provided runnable object for execution.
     * @param runnable the task Object
     */
    void post(Runnable runnable);
}
