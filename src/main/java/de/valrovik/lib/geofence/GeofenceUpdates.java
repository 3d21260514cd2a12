package de.valrovik.lib.geofence;

import app.update.model.Revision;

import java.util.List;

/**
 * Defines a geofence change listener api
 */
public interface GeofenceUpdates {
	interface GeofenceUpdateListener {
		void onGeofencesChanged(List<Revision> entering, List<Revision> leaving, List<Revision> inside);
	}

	void removeListener(GeofenceUpdateListener listener);

	void addListener(GeofenceUpdateListener listener);
}
