package de.valrovik.lib.geofence;

/**
 * Defines a geofence change listener API
 */
public interface GeofenceTrigger {
	interface ActivationListener {
		void setActive(boolean active);
	}

	void addActivationListener(ActivationListener activationListener);
}
