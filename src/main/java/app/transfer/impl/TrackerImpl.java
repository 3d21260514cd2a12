package app.transfer.impl;

import app.route.io.TrackSync;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.transfer.api.Tracker;
import app.update.entry.InstallState;
import app.update.entry.Payload;

public class TrackerImpl implements Tracker {

    private final TaskExecutor taskExecutor;
    private final MainThreadPoster mainThreadPoster;
    private final TrackSync trackSync;

    public TrackerImpl(TaskExecutor taskExecutor, MainThreadPoster mainThreadPoster, TrackSync trackSync) {
        this.taskExecutor = taskExecutor;
        this.mainThreadPoster = mainThreadPoster;
        this.trackSync = trackSync;
    }


    @Override
    public void track(int id, Payload payload, Listener listener) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                trackSync.install(payload, new SyncForwarder(id, listener));
            }
        });
    }

    private class SyncForwarder implements TrackSync.SyncCallback {
        final int id;
        final Listener listener;

        public SyncForwarder(int id, Listener listener) {
            this.id = id;
            this.listener = listener;
        }

        @Override
        public void onSyncProgress(int progress) {
            mainThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(id, progress);
                }
            });
        }

        @Override
        public void onSyncStarted(InstallState status) {
            if (status == InstallState.Installed) {
                mainThreadPoster.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDone(id);
                    }
                });
            }
        }

        @Override
        public void onSyncFinished(InstallState status) {
            mainThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onState(id, status);
                }
            });
        }

        @Override
        public void onSyncError(Throwable error) {

        }

        @Override
        public void onSyncCancelled(Throwable error) {
            mainThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(id, error);
                }
            });
        }
    }
}
