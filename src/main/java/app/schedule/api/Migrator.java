package app.schedule.api;

import app.update.status.Status;

public interface Migrator {
    void write(int id, Status.Reason reason, Listener callback);

    void fetch(int id, Listener listener);

    void delete(int id, Listener listener);

    void clear(int id, Listener callback);

    interface Listener {
        void onStatus(int id, Status status);

        void onFinished(int id, Status status);

    }
}
