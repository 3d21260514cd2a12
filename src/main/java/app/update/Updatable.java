package app.update;

/**
 * Update source contract: an availability query, change listeners, reset and an item name.
 */
public interface Updatable {

    interface Listener {
        void onUpdateChanged(boolean changed);
    }

    void addListener(Listener listener);

    boolean isUpdateAvailable();

    void reset();

    String getName();
}
