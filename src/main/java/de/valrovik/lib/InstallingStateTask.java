package de.valrovik.lib;

import app.update.status.Status.State;

/**
 * <p>Response to {@link SettingsStore} marking requests.
 * <p>See {@link SettingsStore#markInstalling(int)}.
 */
class InstallingStateTask extends SetupController.SetupThread.StateStep {

    final SetupController.SetupThread setupThread;

    /**
     * Standard Constructor.
     */
    InstallingStateTask(SetupController.SetupThread setupThread) {
        // StateStep is an inner class of SetupThread, so it needs an enclosing instance. Its latch
        // and store are those of the thread passed in.
        setupThread.super();
        this.setupThread = setupThread;
    }

    /**
     * Query settings if the package needs to be installed/updated.
     * @param state Old state.
     * @return True if state can be handled.
     */
    @Override
    boolean shouldHandle(State state) {
        // Every state except Installed is handled. handleState then acts only on Installing.
        return state != State.Installed;
    }

    /**
     * Marks the resource as installing if its state is {@link State#Installing}.
     * @param state Old state.
     * @return True if state is required state.
     */
    @Override
    boolean handleState(State state) {
        if (state == State.Installing) {
            // Id 2 is the same resource id that StateStep.onStatus and probeInstalled filter on.
            setupThread.store.markInstalling(2);
            return true;
        } else {
            return false;
        }
    }

}
