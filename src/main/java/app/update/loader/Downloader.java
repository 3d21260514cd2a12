package app.update.loader;

/**
 * Interface to a tool that downloads map entries asynchronously.
 */
public interface Downloader
{
    /**
     * Callbacks carry the id given to download, so a single listener can tell several downloads
     * apart.
     */
    public interface DownloadListener
    {
        /**
         * Called as the download of the entry with the given id progresses.
         */
        void onProgress(int id, int progress);

        /**
         * Called when the download of the entry with the given id has finished.
         */
        void onFinished(int id);
    }

    /**
     * Starts the download of the resources associated to the given entry.
     * The provided listener is called as the download progresses.
     *
     * @param id the update identifier
     * @param listener the client listening to updates
     */
    void download(int id, DownloadListener listener);
}
