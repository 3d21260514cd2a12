/*
 * Drives download segments through the Notifier interface by submitting tasks to the downloader
 * executor and posting listener calls through the poster. start goes straight to the observer's
 * download request. download and release first read the segment's current status with a BaseTask
 * and, depending on that status, either submit a follow-up StageTask or report the status back at
 * once. A StageTask carries its stage so its finish callback knows which listener method to call,
 * and every listener call carries the segment id.
 */
package app.task;

import app.schedule.api.Notifier;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.track.io.TrackObserver;
import app.update.status.Status;

/**
 * 下载请求后台任务处理器, 异步回调
 */
public class DownloadTaskManager implements Notifier {
    final TaskExecutor downloader;
    final MainThreadPoster poster;
    final TrackObserver observer;

    public DownloadTaskManager(TaskExecutor downloader, MainThreadPoster poster,
                            TrackObserver observer) {
        this.downloader = downloader;
        this.poster = poster;
        this.observer = observer;
    }

    /**
     * Selects what a StageTask reports when the observer finishes: Start maps to onScheduled,
     * Release to onCancelled, and Continue to no finish call at all.
     */
    enum Stage {
        Start, Continue, Release
    }

    /**
     * 原始任务
     */
    abstract class BaseTask implements Runnable, TrackObserver.TrackObserverCallback {
        @Override
        public void onStarted(Status status) {
            // Ignore
        }

        @Override
        public void onNamed(String category, String tag) {
            // Ignore
        }

        @Override
        public void run() {
            observer.readStatus(this);
        }
    }

    /**
     * 阶段任务
     */
    abstract class StageTask implements Runnable, TrackObserver.TrackObserverCallback {
        private final int stageDone;
        private final Listener listener;
        private final Stage stage;

        public StageTask(int stageDone, Listener listener, Stage stage) {
            this.stageDone = stageDone;
            this.listener = listener;
            this.stage = stage;
        }

        @Override
        public void onStarted(Status status) {
            poster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onChanged(stageDone, status);
                }
            });
        }

        @Override
        public void onFinished(Status status) {
            poster.post(new Runnable() {
                @Override
                public void run() {
                    // For a Continue stage neither branch matches, so the posted runnable does
                    // nothing, and the listener hears about a resume or verify only through
                    // onChanged and onMessage.
                    if (stage == Stage.Start) {
                        listener.onScheduled(stageDone, status);
                    } else if (stage == Stage.Release) {
                        listener.onCancelled(stageDone, status);
                    }
                }
            });
        }

        @Override
        public void onNamed(final String category, final String tag) {
            poster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(stageDone, category, tag);
                }
            });
        }
    }

    @Override
    public void release(int segment, Listener listener) {
        downloader.execute(new ReleaseStep(this, segment, listener));
    }

    /**
     * 释放下载请求分段
     */
    static class ReleaseStep extends BaseTask {
        final DownloadTaskManager owner;
        final int id;
        final Listener listener;

        ReleaseStep(DownloadTaskManager manager, int segment, Listener listener) {
            // BaseTask is an inner class, so the step must be bound to the manager instance whose
            // observer its run will query.
            manager.super();
            owner = manager;
            id = segment;
            this.listener = listener;
        }

        @Override
        public void onFinished(Status status) {
            // Release takes two steps: if the status read reports done, a ReleaseTask asks the
            // observer to release the segment and later reports onCancelled; any other status goes
            // straight back through onChanged, and nothing is released.
            if (status.isDone()) {
                owner.downloader.execute(new ReleaseTask(this, id, listener, Stage.Release));
            } else {
                owner.poster.post(new NotifyResultTask(this, status));
            }
        }

        static class ReleaseTask extends StageTask {
            final ReleaseStep step;

            ReleaseTask(ReleaseStep step, int segment, Listener listener, Stage stage) {
                // step.owner.super binds the inner StageTask to the same manager, so the follow-up
                // uses that manager's observer and poster.
                step.owner.super(segment, listener, stage);
                this.step = step;
            }

            @Override
            public void run() {
                step.owner.observer.release(this);
            }
        }

        static class NotifyResultTask implements Runnable {
            final ReleaseStep step;
            final Status status;

            NotifyResultTask(ReleaseStep step, Status status) {
                this.step = step;
                this.status = status;
            }

            @Override
            public void run() {
                // Runs through the poster, so the status read reaches the listener with the
                // segment id, just as a StageTask's onChanged would.
                step.listener.onChanged(step.id, status);
            }
        }
    }

    /**
     * 开始加载下载请求分段
     */
    static class StartTask extends StageTask {
        final DownloadTaskManager owner;

        StartTask(DownloadTaskManager manager, int segment, Listener listener,
                  Stage stage) {
            manager.super(segment, listener, stage);
            owner = manager;
        }

        @Override
        public void run() {
            owner.observer.requestDownload(this);
        }
    }

    @Override
    public void download(int segment, Listener listener) {
        downloader.execute(new DownloadStep(this, segment, listener));
    }

    /**
     * 加载并下载请求分段
     */
    static class DownloadStep extends BaseTask {
        final DownloadTaskManager owner;
        final int id;
        final Listener listener;

        DownloadStep(DownloadTaskManager manager, int segment, Listener listener) {
            manager.super();
            owner = manager;
            id = segment;
            this.listener = listener;
        }

        @Override
        public void onFinished(Status status) {
            // Downloading resumes through checkDownload, Downloaded moves on to verify, and any
            // other state ends here with an onChanged call carrying the status just read. For
            // example, a segment read as Downloaded leads to observer.verify, whose start and name
            // events reach the listener but whose finish is dropped because its stage is Continue.
            if (status.getState() == Status.State.Downloading) {
                owner.downloader.execute(new ResumeTask(this, id, listener, Stage.Continue));
            } else if (status.getState() == Status.State.Downloaded) {
                owner.downloader.execute(new ReadyTask(this, id, listener, Stage.Continue));
            } else {
                owner.poster.post(new NotifyTask(this, status));
            }
        }

        static class ResumeTask extends StageTask {
            final DownloadStep step;

            ResumeTask(DownloadStep step, int segment, Listener listener, Stage stage) {
                step.owner.super(segment, listener, stage);
                this.step = step;
            }

            @Override
            public void run() {
                step.owner.observer.checkDownload(this);
            }
        }

        static class ReadyTask extends StageTask {
            final DownloadStep step;

            ReadyTask(DownloadStep step, int segment, Listener listener, Stage stage) {
                step.owner.super(segment, listener, stage);
                this.step = step;
            }

            @Override
            public void run() {
                step.owner.observer.verify(this);
            }
        }

        static class NotifyTask implements Runnable {
            final DownloadStep step;
            final Status status;

            NotifyTask(DownloadStep step, Status status) {
                this.step = step;
                this.status = status;
            }

            @Override
            public void run() {
                step.listener.onChanged(step.id, status);
            }
        }
    }

    @Override
    public void start(int segment, Listener listener) {
        // Unlike download and release, start skips the status read, requests the download right
        // away and reports the finish through onScheduled.
        downloader.execute(new StartTask(this, segment, listener, Stage.Start));
    }
}
