package de.valrovik.lib.nmea;

import android.location.LocationManager;

/**
 * Callback registrar interface used internally to access different GPS APIs.
 */

interface NmeaRegistrar {
    /**
     * Register for GPS events.
     *
     * @param locationManager Location manager to register new GPS status callbacks.
     */
    void register(LocationManager locationManager);

    /**
     * Unregister for GPS events.
     *
     * @param locationManager Location manager to unregister GPS status callbacks.
     */
    void unregister(LocationManager locationManager);
}
