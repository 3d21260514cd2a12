package app.schedule.api;

import app.update.status.Status2;

public interface Notifier {
    void addListener(int id, Listener listener);

    void removeListener(int id, Listener listener);

    void refresh(int id, Listener listener);

    interface Listener {
        void onScheduled(int id, Status2 status);

        void onMessage(int id, String title, String text);

        void onCancelled(int id, Status2 status);

        void onChanged(int id, Status2 status);

    }
}
