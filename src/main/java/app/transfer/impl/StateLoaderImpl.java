package app.transfer.impl;

import app.route.io.TrackSync;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.transfer.api.StateLoader;
import app.update.entry.InstallState;

public class StateLoaderImpl implements StateLoader {
    private final TaskExecutor taskExecutor;
    final MainThreadPoster mainThreadPoster;
    final TrackSync trackSync;

    public StateLoaderImpl(TaskExecutor taskExecutor, MainThreadPoster mainThreadPoster, TrackSync trackSync) {
        this.taskExecutor = taskExecutor;
        this.mainThreadPoster = mainThreadPoster;
        this.trackSync = trackSync;

    }

    @Override
    public void load(int id, Listener listener) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {

                trackSync.readState(new TrackSync.SyncCallback() {
                    @Override
                    public void onSyncProgress(int progress) {
                    }

                    @Override
                    public void onSyncStarted(InstallState status) {
                        mainThreadPoster.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onState(id, status);

                            }
                        });
                    }

                    @Override
                    public void onSyncFinished(InstallState status) {
                    }

                    @Override
                    public void onSyncError(Throwable error) {
                    }

                    @Override
                    public void onSyncCancelled(Throwable error) {
                    }
                });

            }


        });


    }


}
