/*
 * Registers only the geofences that belong to the current track, and clears all geofences by
 * setting an empty area array.
 */
package app.geofence;

import app.map.callback.MapListener;
import de.valrovik.lib.geofence.Area;
import de.valrovik.lib.geofence.GeofenceRepository;
import de.valrovik.lib.track.TrackStatus;

public class TrackGeofenceStore implements MapListener {

    private final GeofenceRepository geofences;
    private final TrackStatus track;

    public TrackGeofenceStore(GeofenceRepository geofences, TrackStatus track) {
        this.geofences = geofences;
        this.track = track;
    }

    @Override
    public void clearGeofences(ProgressCallback callback) {
        geofences.setGeofences(new Area[0]);
        callback.onCleared();
    }

    @Override
    public void registerGeofences(ProgressCallback callback) {
        // A missing track and a track with no areas both end at onNothingToRegister; the early
        // return stops a successful registration from also reporting that.
        if (track.hasTrack()) {
            Area[] areas = geofences.getGeofencesForTrack(track.getTrack());
            if (areas.length > 0) {
                geofences.setGeofences(areas);
                callback.onRegistered(areas.length);
                return;
            }
        }
        callback.onNothingToRegister();
    }
}
