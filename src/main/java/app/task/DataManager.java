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
    public void fetch(int id, Listener listener) {
        executor.execute(new FetchTask(this, id, listener));
    }

    /**
     * 查询下载进度
     */
    static class FetchTask extends DataTask {
        final DataManager owner;

        FetchTask(DataManager owner, int id, Listener listener) {
            owner.super(id, listener);
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.observer.startInstall(this);
        }
    }

    @Override
    public void delete(int id, Listener listener) {
        executor.execute(new DeleteTask(this, id, listener));
    }

    /**
     * 删除下载进度
     */
    static class DeleteTask extends DataTask {
        final DataManager owner;

        DeleteTask(DataManager owner, int id, Listener listener) {
            owner.super(id, listener);
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.observer.cancelInstall(this);
        }
    }

    @Override
    public void write(int id, Status.Reason reason, Listener listener) {
        executor.execute(new WriteTask(this, id, listener, reason));
    }

    /**
     * 写入下载状态
     */
    static class WriteTask extends DataTask {
        final DataManager owner;
        final Status.Reason reason;

        WriteTask(DataManager owner, int id, Listener listener, Status.Reason reason) {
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
    public void clear(int id, Listener listener) {
        executor.execute(new ClearTask(this, id, listener));
    }

    /**
     * 清空下载进度
     */
    static class ClearTask extends DataTask {
        final DataManager owner;

        ClearTask(DataManager owner, int id, Listener listener) {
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
        private final int id;
        private final Listener listener;

        public DataTask(int id2, Listener listener2) {
            id = id2;
            listener = listener2;
        }

        @Override
        public void onStarted(final Status status) {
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

        @Override
        public void onNamed(String category, String tag) {
        }
    }
}
