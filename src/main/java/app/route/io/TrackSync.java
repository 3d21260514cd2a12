/*
 * Contract for installing a payload, reading install state and uninstalling. Each reports through
 * one SyncCallback: progress as an int, started and finished steps as InstallState, and errors or
 * cancellations as Throwable.
 */
package app.route.io;

import app.update.entry.InstallState;
import app.update.entry.Payload;

public interface TrackSync {
    void install(Payload payload, SyncCallback callback);

    void readState(SyncCallback callback);

    void uninstall(SyncCallback callback);

    interface SyncCallback {
        void onSyncProgress(int progress);

        void onSyncStarted(InstallState step);

        void onSyncFinished(InstallState step);

        void onSyncError(Throwable t);

        void onSyncCancelled(Throwable t);
    }
}
