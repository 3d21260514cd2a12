package app.schedule.api;

import app.update.status.Status;

public interface Reminder {
    void schedule(int id, Listener listener);

    void cancel(int id, Listener listener);

    interface Listener {
        void onFrequency(int id, Status status);

        void onMessage(int id, String title, String text);

    }
}
