/*
 * Contract for operations over an install lifecycle, from requesting and checking a download
 * through starting, failing, cancelling, finishing and verifying an install; each takes a
 * TrackObserverCallback. Only failInstall also takes a Status.Reason. The callback gets a Status
 * when a step starts or finishes, and onNamed pairs a file name with its saved name.
 */
package app.track.io;

import app.update.status.Status;

public interface TrackObserver {
    void release(TrackObserverCallback callback);

    void startInstall(TrackObserverCallback callback);

    void requestDownload(TrackObserverCallback callback);

    void cancelInstall(TrackObserverCallback callback);

    void checkDownload(TrackObserverCallback callback);

    void failInstall(Status.Reason reason, TrackObserverCallback callback);

    void addListener(TrackObserverCallback callback);

    void finishInstall(TrackObserverCallback callback);

    void readStatus(TrackObserverCallback callback);

    void verify(TrackObserverCallback callback);

    interface TrackObserverCallback {
        void onStarted(Status status);

        void onFinished(Status status);

        void onNamed(String fileName, String savedName);
    }
}
