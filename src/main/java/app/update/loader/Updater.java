package app.update.loader;

/**
 * Interface to a tool that updates map entries asynchronously.
 */
public interface Updater
{
    /**
     * The id is passed back so a single listener can tell apart updates started for different ids.
     */
    public interface UpdateListener
    {
        /**
         * Called once the entry with the given id has been updated.
         */
        void onUpdated(int id);
    }

    /**
     * Starts updating the given entry. The provided listener is called
     * when the update is done.
     *
     * @param id the update identifier
     * @param listener the client listening to updates
     */
    void update(int id, UpdateListener listener);
}
