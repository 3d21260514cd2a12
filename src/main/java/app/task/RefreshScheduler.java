/*
 * Runs update checks and last-check reads against the TrackListener store and posts each result to
 * the caller through the main executor. checkUpdate and readLastCheck each run a single LoadTask,
 * on the query and background executors respectively. scheduleUpdate first reads the last check
 * with a RefreshTask and then sets a LoadTask repeating on a shared scheduled pool, timed from
 * that last check. The refreshFuture field, guarded by a lock on the store, holds this instance's
 * one repeating schedule, and each new scheduleUpdate cancels it.
 */
package app.task;

import app.schedule.api.Scheduler;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.track.io.TrackListener;
import app.update.status.Progress;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 一个基于{@link ScheduledExecutorService}的定时器
 */
public class RefreshScheduler implements Scheduler {
    private final TaskExecutor backgroundExecutor;
    private final TaskExecutor queryExecutor;
    private final MainThreadPoster mainExecutor;

    private final TrackListener store;
    private ScheduledFuture<?> refreshFuture;

    public RefreshScheduler(TaskExecutor background, TaskExecutor query,
                            MainThreadPoster mainThread, TrackListener store) {
        this.backgroundExecutor = background;
        this.queryExecutor = query;
        this.mainExecutor = mainThread;
        this.store = store;
    }

    /**
     * Converts a frequency to seconds: Daily 86400, Weekly 604800, Monthly 2592000 (30 days). Any
     * other constant gives 0, which makes RefreshTask skip scheduling.
     */
    private int toSeconds(UpdateFrequency updateFrequency) {
        switch (updateFrequency) {
            case Daily:
                return 24 * 60 * 60;
            case Weekly:
                return 7 * 24 * 60 * 60;
            case Monthly:
                return 30 * 24 * 60 * 60;
        }
        return 0;
    }

    enum LoadMode {
        Query, Get
    }

    @Override
    public void checkUpdate(int id, Callback callback) {
        LoadTask task = new LoadTask(id, callback, LoadMode.Query);
        queryExecutor.execute(task);
    }

    private class RefreshTask implements Runnable, TrackListener.TrackCallback {
        private final int intervalSeconds;
        private final LoadTask task;

        public RefreshTask(int intervalSeconds, LoadTask task) {
            this.intervalSeconds = intervalSeconds;
            this.task = task;
        }

        /**
         * Read errors here, like an empty store below, schedule nothing and report nothing to the
         * callback.
         */
        @Override
        public void onTrackError(Exception error) {
        }

        @Override
        public void onTrackLoaded(Progress progress) {
            // A positive interval starts a repeating LoadTask; otherwise the loaded progress goes
            // straight to the caller as a single onProgress call.
            if (intervalSeconds > 0) {
                // Uses the same lock as run, so cancelling and replacing refreshFuture never
                // interleave.
                synchronized (store) {
                    refreshFuture = ExecutorHolder.scheduler.scheduleAtFixedRate(task,
                            remainingSeconds(progress),
                            intervalSeconds, TimeUnit.SECONDS);
                }
            } else {
                task.onTrackLoaded(progress);
            }
        }

        @Override
        public void onTrackEmpty() {
        }

        /**
         * Initial delay until the next check: the interval minus the seconds since
         * progress.getDone(), which is read as a time in milliseconds. With Daily and a last check
         * 10 hours ago, 86400 - 36000 = 50400 seconds. A check older than the interval gives a
         * negative delay, and an unknown count gives -1; the scheduled executor treats both as run
         * now.
         */
        private long remainingSeconds(Progress progress) {
            if (progress.isCountKnown()) {
                long current = System.currentTimeMillis();
                long scheduled = progress.getDone();
                long duration = (current - scheduled) / 1000;
                return intervalSeconds - duration;
            } else {
                return -1;
            }
        }

        @Override
        public void run() {
            // Cancels the previous schedule without interrupting a check already running, so each
            // scheduler has at most one repeating check, whatever its id.
            synchronized (store) {
                if (refreshFuture != null) {
                    refreshFuture.cancel(false);
                    refreshFuture = null;
                }
            }
            store.readLastCheck(this);
        }
    }

    @Override
    public void scheduleUpdate(int id, UpdateFrequency updateFrequency, Callback callback) {
        LoadTask task = new LoadTask(id, callback, LoadMode.Query);
        backgroundExecutor.execute(new RefreshTask(toSeconds(updateFrequency), task));
    }

    @Override
    public void readLastCheck(int id, Callback callback) {
        LoadTask task = new LoadTask(id, callback, LoadMode.Get);
        backgroundExecutor.execute(task);
    }

    private class LoadTask implements Runnable, TrackListener.TrackCallback {
        private final int id;
        private final Callback callback;
        private final LoadMode mode;

        public LoadTask(int id, Callback callback, LoadMode mode) {
            this.id = id;
            this.callback = callback;
            this.mode = mode;
        }

        @Override
        public void onTrackError(Exception error) {
            mainExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(id, error);
                }
            });
        }

        @Override
        public void onTrackLoaded(Progress progress) {
            mainExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(id, progress);
                }
            });
        }

        @Override
        public void onTrackEmpty() {
            mainExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDone(id);
                }
            });
        }

        @Override
        public void run() {
            // Query asks the store for a new check, while Get only reads the stored last check;
            // either result comes back through the three callbacks above.
            if (mode == LoadMode.Query) {
                store.checkForUpdate(this);
            } else {
                store.readLastCheck(this);
            }
        }
    }

    private static class ExecutorHolder {
        /**
         * Created on first use of the holder and shared by every RefreshScheduler instance; its
         * two threads run all repeating checks.
         */
        private static final ScheduledExecutorService scheduler =
                Executors.newScheduledThreadPool(2);
    }
}
