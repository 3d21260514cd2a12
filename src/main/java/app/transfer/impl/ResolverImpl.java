package app.transfer.impl;

import app.route.io.TrackSync;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.transfer.api.Resolver;
import app.update.entry.InstallState;

public class ResolverImpl implements Resolver {

    private final TaskExecutor taskExecutor;
    private final MainThreadPoster mainThreadPoster;
    private final TrackSync trackSync;

    public ResolverImpl(TaskExecutor taskExecutor, MainThreadPoster mainThreadPoster, TrackSync trackSync) {
        this.taskExecutor = taskExecutor;
        this.mainThreadPoster = mainThreadPoster;
        this.trackSync = trackSync;

    }

    @Override
    public void resolve(int id, Listener listener) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {

                trackSync.uninstall(new SyncForwarder(id, listener));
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

        }

        @Override
        public void onSyncStarted(InstallState status) {

            if (status == InstallState.Unknown) {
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
            mainThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(id, error);
                }
            });

        }

        @Override
        public void onSyncCancelled(Throwable error) {

        }

    }
}
