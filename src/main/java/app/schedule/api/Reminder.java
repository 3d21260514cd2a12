package app.schedule.api;

import app.update.status.Status2;

public interface Reminder {
    void addListener(int id, Listener listener);

    void removeListener(int id, Listener listener);

    interface Listener {
        void onFrequency(int id, Status2 status);

        void onMessage(int id, String title, String text);

    }
}
