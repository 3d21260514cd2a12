package app.schedule.api;

import app.update.status.Status;

public interface Migrator {
    void failInstall(int id, Status.Reason reason, Listener callback);

    void startInstall(int id, Listener listener);

    void cancelInstall(int id, Listener listener);

    void finishInstall(int id, Listener callback);

    interface Listener {
        void onStatus(int id, Status status);

        void onFinished(int id, Status status);

    }
}
