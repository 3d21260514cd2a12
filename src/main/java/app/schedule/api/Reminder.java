package app.schedule.api;

import app.update.status.Status;

public interface Reminder {
    void addListener(int id, Listener listener);

    void refresh(int id, Listener listener);

    interface Listener {
        void onFrequency(int id, Status status);

        void onMessage(int id, String title, String text);

    }
}
