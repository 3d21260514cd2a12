package de.valrovik.lib.nmea;

/**
 * Interface to listen for NMEA events in newer API and older API
 */

interface GpsEventListener {
    void onGpsStopped();
    /**
     * Timestamp comes first, matching the legacy GpsStatus.NmeaListener order.
     */
    void onNmeaReceived(long timestamp, String nmea);
    void onGpsStarted();
}
