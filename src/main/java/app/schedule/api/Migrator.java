package app.schedule.api;

import app.update.status.Status2;

public interface Migrator {
    void migrate(int id, Status2.Reason reason, Listener callback);

    void addListener(int id, Listener listener);

    void removeListener(int id, Listener listener);

    void reset(int id, Listener callback);

    interface Listener {
        void onStatus(int id, Status2 status);

        void onFinished(int id, Status2 status);

    }
}
