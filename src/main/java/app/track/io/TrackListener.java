package app.track.io;

import app.update.status.Progress;

public interface TrackListener {
    void addTrackListener(TrackCallback listener);

    void removeTrackListener(TrackCallback listener);

    interface TrackCallback {
        void onTrackError(Exception e);

        void onTrackLoaded(Progress trackData);

        void onTrackEmpty();
    }
}
