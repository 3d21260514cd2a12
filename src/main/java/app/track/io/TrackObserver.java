package app.track.io;

import app.core.domain.update.status.TrackStatus;

public interface TrackObserver {
    void onAttach(TrackObserverCallback callback);

    void onDetach(TrackObserverCallback callback);

    void onResume(TrackObserverCallback callback);

    void onPause(TrackObserverCallback callback);

    void onStop(TrackObserverCallback callback);

    void onSegment(TrackStatus.Reason reason, TrackObserverCallback callback);

    void onSave(TrackObserverCallback callback);

    void onRestore(TrackObserverCallback callback);

    void onClear(TrackObserverCallback callback);

    void onReset(TrackObserverCallback callback);

    interface TrackObserverCallback {
        void onStarted(TrackStatus status);

        void onFinished(TrackStatus status);

        void onNamed(String fileName, String savedName);
    }
}
