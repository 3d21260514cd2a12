package de.valrovik.lib.geofence;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Defines basic operations for a geofence database
 */
public interface GeofenceRepository {
	/**
	 * Set a new set of geofences
	 *
	 * @param geofences array of geofences
	 */
	void setGeofences(Area geofences[]);

	Area[] getAllGeofences();

	Area[] getGeofencesForTrack(TrackEntry track);

	Status[] checkGeofences(Coord position);
}
