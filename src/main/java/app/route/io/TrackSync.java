package app.route.io;

import app.update.entry.InstallState;
import app.update.entry.Payload;

public interface TrackSync {
    void sync(Payload track, SyncCallback callback);

    void startSync(SyncCallback callback);

    void stopSync(SyncCallback callback);

    interface SyncCallback {
        void onSyncProgress(int progress);

        void onSyncStarted(InstallState step);

        void onSyncFinished(InstallState step);

        void onSyncError(Throwable t);

        void onSyncCancelled(Throwable t);
    }
}
