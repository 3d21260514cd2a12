package app.transfer.api;

import app.update.entry.InstallState;

public interface StateLoader {
    void load(int id, Listener listener);

    interface Listener {
        void onState(int id, InstallState state);

    }
}
