/*
 * Clears or re-registers the full set of geofences held by the repository and reports the outcome
 * through a progress callback.
 */
package app.geofence;

import app.map.callback.MapListener;
import de.valrovik.lib.geofence.Area;
import de.valrovik.lib.geofence.GeofenceRepository;

public class GeofenceStore implements MapListener {

    private final GeofenceRepository geofences;

    public GeofenceStore(GeofenceRepository geofences) {
        this.geofences = geofences;
    }

    @Override
    public void clearGeofences(ProgressCallback callback) {
        // Clearing passes an empty array rather than null, then confirms.
        geofences.setGeofences(new Area[0]);
        callback.onCleared();
    }

    @Override
    public void registerGeofences(ProgressCallback callback) {
        Area[] areas = geofences.getAllGeofences();
        // With no stored areas nothing is set, and the callback hears nothing-to-register instead
        // of a zero count.
        if (areas.length > 0) {
            geofences.setGeofences(areas);
            callback.onRegistered(areas.length);
        } else {
            callback.onNothingToRegister();
        }
    }
}
