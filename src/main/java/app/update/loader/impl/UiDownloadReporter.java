package app.update.loader.impl;

import app.map.callback.MapListener;
import app.update.loader.Downloader;

/**
 * Forwards map loader progress reports to a download listener.
 * The listener is notified on the main thread.
 */
class UiDownloadReporter implements MapListener.ProgressCallback
{
    final ThreadedDownloader owner;
    final Downloader.DownloadListener listener;
    final int index;

    UiDownloadReporter(ThreadedDownloader owner, Downloader.DownloadListener listener, int index) {
        this.owner = owner;
        this.listener = listener;
        this.index = index;
    }

    @Override
    public void onNothingToRegister() {
        // Having nothing to register is reported as finished, so the listener is not left waiting.
        owner.mainThread.post(() -> listener.onFinished(index));
    }

    /**
     * Clearing plays no part in a download and is ignored.
     */
    @Override
    public void onCleared() {
        // nothing to do
    }

    @Override
    public void onRegistered(int count) {
        // The progress value passed on is the registered count from the client, not a percentage.
        owner.mainThread.post(() -> listener.onProgress(index, count));
    }

}
