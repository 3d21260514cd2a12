/*
 * Turns each install request from the Migrator interface into a task, runs it on the task
 * executor, and relays the observer's answers to the caller's listener. Each public method builds
 * a task holding the id and listener. The task's run hands itself to the matching observer method
 * as the callback, and the observer later reports back through onStarted or onFinished. Those
 * callbacks post the listener call through the poster, tagged with the id the task was created
 * for, instead of calling the listener directly.
 */
package app.task;

import app.schedule.api.Migrator;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.track.io.TrackObserver;
import app.update.status.Status;

/**
 * 后台任务处理器, 异步回调
 */
public class DataManager implements Migrator {
    /**
     * Receives each task built by the public methods; the observer is reached only from a task's
     * run, never from the public methods themselves.
     */
    private final TaskExecutor executor;
    private final MainThreadPoster poster;
    final TrackObserver observer;

    public DataManager(TaskExecutor taskExecutor, MainThreadPoster newPoster,
                       TrackObserver newObserver) {
        executor = taskExecutor;
        poster = newPoster;
        observer = newObserver;
    }

    @Override
    public void startInstall(int id, Listener listener) {
        executor.execute(new StartInstallTask(this, id, listener));
    }

    /**
     * Starts installing the verified update
     */
    static class StartInstallTask extends DataTask {
        final DataManager owner;

        StartInstallTask(DataManager owner, int id, Listener listener) {
            // DataTask is an inner class, so each task must be bound to a DataManager instance;
            // owner.super does that, and it is what lets the task's callbacks use this owner's
            // poster.
            owner.super(id, listener);
            this.owner = owner;
        }

        @Override
        public void run() {
            // The observer gets the task itself as its callback, so progress comes back through
            // DataTask's onStarted and onFinished with this task's id.
            owner.observer.startInstall(this);
        }
    }

    @Override
    public void cancelInstall(int id, Listener listener) {
        executor.execute(new CancelInstallTask(this, id, listener));
    }

    /**
     * Cancels the install under way
     */
    static class CancelInstallTask extends DataTask {
        final DataManager owner;

        CancelInstallTask(DataManager owner, int id, Listener listener) {
            owner.super(id, listener);
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.observer.cancelInstall(this);
        }
    }

    @Override
    public void failInstall(int id, Status.Reason reason, Listener listener) {
        // The reason is stored on the task at submit time and reaches the observer only when the
        // executor runs the task.
        executor.execute(new FailInstallTask(this, id, listener, reason));
    }

    /**
     * Marks the install under way as failed, with its reason
     */
    static class FailInstallTask extends DataTask {
        final DataManager owner;
        final Status.Reason reason;

        FailInstallTask(DataManager owner, int id, Listener listener, Status.Reason reason) {
            owner.super(id, listener);
            this.owner = owner;
            this.reason = reason;
        }

        @Override
        public void run() {
            owner.observer.failInstall(reason, this);
        }
    }

    @Override
    public void finishInstall(int id, Listener listener) {
        executor.execute(new FinishInstallTask(this, id, listener));
    }

    /**
     * Marks the install under way as done
     */
    static class FinishInstallTask extends DataTask {
        final DataManager owner;

        FinishInstallTask(DataManager owner, int id, Listener listener) {
            owner.super(id, listener);
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.observer.finishInstall(this);
        }
    }

    /**
     * 原始任务
     */
    abstract class DataTask implements Runnable, TrackObserver.TrackObserverCallback {
        /**
         * The id is never passed to the observer; it only labels the listener calls, so results
         * for different ids stay apart even when they share one listener.
         */
        private final int id;
        private final Listener listener;

        public DataTask(int id, Listener listener) {
            this.id = id;
            this.listener = listener;
        }

        @Override
        public void onStarted(final Status status) {
            // Posted rather than called, so the listener runs wherever the poster delivers work
            // instead of on the thread the observer calls back on.
            poster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatus(id, status);
                }
            });
        }

        @Override
        public void onFinished(final Status status) {
            poster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(id, status);
                }
            });
        }

        /**
         * Name events from the observer are dropped, so install listeners get only status and
         * finish calls.
         */
        @Override
        public void onNamed(String category, String tag) {
        }
    }
}
