package de.valrovik.lib;

import app.update.status.Status.State;

/**
 * <p>Response to {@link SettingsStore} verification requests.
 * <p>Set verified: {@link SettingsStore#markVerified(int)}.
 */
class VerifiedStateTask extends SetupController.SetupThread.StateStep {

    final SetupController.SetupThread setupThread;

    /**
     * Standard Constructor.
     */
    VerifiedStateTask(SetupController.SetupThread setupThread) {
        // StateStep is an inner class of SetupThread, so it is created on the given thread. Its
        // latch and store belong to that thread.
        setupThread.super();
        this.setupThread = setupThread;
    }

    /**
     * Query settings if the package needs to be verified.
     * @param state Old state.
     * @return True if state can be handled.
     */
    @Override
    boolean shouldHandle(State state) {
        // Every state except Installing is handled. Only Verified gets marked, and any other state
        // returns false.
        return state != State.Installing;
    }

    /**
     * Marks the resource as verified if its state is {@link State#Verified}.
     * @param state Old state.
     * @return True if state is required state.
     */
    @Override
    boolean handleState(State state) {
        if (state == State.Verified) {
            // Id 2 is the same resource id that StateStep.onStatus filters on.
            setupThread.store.markVerified(2);
            return true;
        } else {
            return false;
        }
    }

}
