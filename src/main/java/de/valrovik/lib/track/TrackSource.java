/*
 * Source of track events; addListener registers for load, unload, select and clear notifications
 * by track id.
 */
package de.valrovik.lib.track;

public interface TrackSource {
    void addListener(TrackSourceListener listener);

    interface TrackSourceListener {
        void onTrackCleared();
        void onTrackSelected(long trackId);
        void onTrackUnloaded(long trackId);
        void onTrackLoaded(long trackId);
    }
}
