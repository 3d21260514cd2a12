package app.task.executor;

/**
 * Provides an interface to push a processing task for execution.
 * Threading and queuing mechanics are abstracted in the implementation
 * of the interface.
 */
public interface TaskExecutor
{
    /**
     * Pushes the provided runnable object for execution.
     * @param runnable the task Object
     */
    void execute(Runnable runnable);
}
