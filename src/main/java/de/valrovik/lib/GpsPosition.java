package de.valrovik.lib;

import android.location.Location;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.nmea.NmeaLocationTracker;

/**
 * Class to store current WGS84 position and various additional information about it
 */
public class GpsPosition extends DirectedCoord {
    /** Altitude in m or 0 if unknown **/
    private double altitude = 0;
    /** Speed in m/s or 0 if unknown  **/
    private float speed = 0;
    /** Value of NmeaLocationTracker.getVerticalSpeed or 0 if unknown **/
    private float verticalSpeed = 0;
    /** Horizontal dilution of precision or -1 if unknown **/
    private double hdop = -1;
    /** Number of satellites used, 0 if unknown **/
    private int satelliteCount = 0;
    /** UTC time of fix in milliseconds since UNIX epoch  **/
    private long fixTime = System.currentTimeMillis();

    /**
     * Starts as "no fix": hdop -1, no satellites, and fixTime set to the construction time.
     */
    public GpsPosition() {}

    public GpsPosition(DirectedCoord other) {
        super(other);
    }

    /**
     * Get altitude above WGS84 ellipsoid in meters.
     *
     * @return  Our current altitude in meters, or 0 if unknown.
     */
    public double getAltitude() {
        return altitude;
    }

    /**
     * Return DOP (dilution of precision) of fix or -1 if unknown.
     *
     * @return  Current horizontal dilution of precision.
     */
    public double getHdop() {
        return hdop;
    }

    /**
     * Number of satellites used for the position fix or 0 if unknown
     *
     * @return  Number of satellites used or 0 if unknown
     */
    public int getSatelliteCount() {
        return satelliteCount;
    }

    /**
     * Time of fix in milliseconds since 1970 UTC
     *
     * @return UNIX epoch time of fix
     */
    public long getFixTime() {
        return fixTime;
    }

    /**
     * Get our current speed in m/s or 0 if unknown
     *
     * @return Current speed
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * Get the value of {@link NmeaLocationTracker#getVerticalSpeed} for the last fix.
     *
     * @return That value, 0 if unknown
     */
    public float getVerticalSpeed() {
        return verticalSpeed;
    }

    /**
     * Copies one Location into this position. Every field is overwritten, so nothing from the
     * previous fix survives.
     */
    public void update(Location location) {
        super.set(location.getLatitude(), location.getLongitude(), location.getBearing());

        altitude = location.getAltitude();
        speed = location.getSpeed();

        // Vertical speed, hdop and satellite count come only from the extras bundle. Without
        // extras they go back to their "unknown" values rather than keeping the previous fix's
        // values.
        if (location.getExtras() != null) {
            verticalSpeed = NmeaLocationTracker.getVerticalSpeed(location);
            hdop = NmeaLocationTracker.getHdop(location);
            satelliteCount = NmeaLocationTracker.getSatellites(location);
        } else {
            verticalSpeed = 0;
            hdop = -1;
            satelliteCount = 0;
        }

        // This is the Location's own fix time, not the time it was received.
        fixTime = location.getTime();
    }
}
