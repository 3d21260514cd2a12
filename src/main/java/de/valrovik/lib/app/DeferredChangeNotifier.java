/*
 * Keeps change listeners and forwards onChanged to all of them, but only after start() has been
 * called and the given permission reports granted. Whichever of the two arrives last triggers the
 * first broadcast.
 */
package de.valrovik.lib.app;

import android.content.Context;

import de.valrovik.lib.permission.Permission;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Notifies listeners only once started and the permission is granted.
class DeferredChangeNotifier implements ChangeNotifier, Permission.Callback {

    private boolean started;
    private boolean granted;
    /**
     * Copy-on-write, so listeners may add or remove themselves while dispatch iterates.
     */
    private final List<ChangeListener> listeners;

    public DeferredChangeNotifier(Context context, Permission permission) {
        granted = permission.isGranted(context);
        // A callback is registered only when the permission is missing at construction; onResult
        // then stores the result and retries dispatch.
        if (!granted)
            permission.addCallback(this);
        listeners = new CopyOnWriteArrayList<>();
        started = false;
    }

    @Override
    public void addListener(final ChangeListener listener) {
        if (listener != null) {
            // A listener added after both conditions hold is notified at once. Duplicates are
            // stored and notified twice.
            if (listeners.add(listener) && started && granted)
                listener.onChanged();
        }
    }

    @Override
    public void onResult(Permission permission, boolean isGranted) {
        granted = isGranted;
        dispatch();
    }

    @Override
    public void removeListener(final ChangeListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        dispatch();
    }

    void dispatch() {
        if (granted && started)
            for (final ChangeListener listener : listeners)
                listener.onChanged();
    }
}
