/*
 * Contract for checking for an update or reading the last check. The answer comes through
 * TrackCallback as an error, a Progress result or an empty signal.
 */
package app.track.io;

import app.update.status.Progress;

public interface TrackListener {
    void checkForUpdate(TrackCallback listener);

    void readLastCheck(TrackCallback listener);

    interface TrackCallback {
        void onTrackError(Exception e);

        void onTrackLoaded(Progress trackData);

        void onTrackEmpty();
    }
}
