package app.track.io;

import app.update.status.Status;

public interface TrackObserver {
    void onAttach(TrackObserverCallback callback);

    void onDetach(TrackObserverCallback callback);

    void onResume(TrackObserverCallback callback);

    void onPause(TrackObserverCallback callback);

    void onStop(TrackObserverCallback callback);

    void onSegment(Status.Reason reason, TrackObserverCallback callback);

    void onSave(TrackObserverCallback callback);

    void onRestore(TrackObserverCallback callback);

    void onClear(TrackObserverCallback callback);

    void onReset(TrackObserverCallback callback);

    interface TrackObserverCallback {
        void onStarted(Status status);

        void onFinished(Status status);

        void onNamed(String fileName, String savedName);
    }
}
