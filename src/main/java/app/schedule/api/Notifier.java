package app.schedule.api;

import app.update.status.Status;

public interface Notifier {
    void start(int id, Listener listener);

    void download(int id, Listener listener);

    void release(int id, Listener listener);

    interface Listener {
        void onScheduled(int id, Status status);

        void onMessage(int id, String title, String text);

        void onCancelled(int id, Status status);

        void onChanged(int id, Status status);

    }
}
