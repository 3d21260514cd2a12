package app.transfer.api;

import app.update.entry.InstallState;

public interface Resolver {


    void resolve(int id, Listener listener);

    interface Listener {
        void onState(int id, InstallState state);

        void onError(int id, Throwable error);

        void onDone(int data);
    }
}
