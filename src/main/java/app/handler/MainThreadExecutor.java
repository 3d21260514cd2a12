/*
 * Gives one process-wide MainThreadPoster. Its post hands each Runnable to a Handler bound to the
 * main Looper, so work queued from any thread runs later on the main thread.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;

import app.task.executor.MainThreadPoster;

public class MainThreadExecutor implements MainThreadPoster {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadExecutor() {
        // singleton
    }

    public static MainThreadPoster getInstance() {
        return ExecutorHolder.instance;
    }

    @Override
    public void post(Runnable r) {
        handler.post(r);
    }

    private static class ExecutorHolder {
        private static final MainThreadExecutor instance = new MainThreadExecutor();
    }
}
