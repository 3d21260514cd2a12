package app.transfer.api;

import app.update.entry.InstallState;
import app.update.entry.Payload;

public interface Tracker {

    void track(int id, Payload payload, Listener callback);

    interface Listener {
        void onState(int id, InstallState state);

        void onError(int id, Throwable error);

        void onProgress(int id, int progress);

        void onDone(int data);
    }
}
