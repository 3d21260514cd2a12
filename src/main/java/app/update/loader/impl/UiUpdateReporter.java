package app.update.loader.impl;

import app.map.callback.MapListener;
import app.update.loader.Updater;

/**
 * Forwards map loader progress reports to an update listener.
 * The listener is notified on the main thread.
 */
class UiUpdateReporter implements MapListener.ProgressCallback
{
    final ThreadedUpdater owner;
    final Updater.UpdateListener listener;
    final int index;

    UiUpdateReporter(ThreadedUpdater owner, Updater.UpdateListener listener, int index) {
        this.owner = owner;
        this.listener = listener;
        this.index = index;
    }

    /**
     * Only onCleared completes an update. If the client never calls it, the listener is never
     * notified.
     */
    @Override
    public void onNothingToRegister() {
        // nothing to do
    }

    @Override
    public void onCleared() {
        // notify observer on main thread
        owner.mainThread.post(() -> listener.onUpdated(index));
    }

    @Override
    public void onRegistered(int count) {
        // nothing to do
    }

}
