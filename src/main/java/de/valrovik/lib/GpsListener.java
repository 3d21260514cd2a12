package de.valrovik.lib;

import de.valrovik.domain.entity.pos.DirectedCoord;

/**
 * Interface for a class that needs current WGS84 GPS position
 *
 */
public interface GpsListener {
  /**
   * Set current GPS position values.
   *
   * @param pos          New WGS84 position.
   * @param altitude     Altitude in meters
   * @param speed        Speed in m/s or 0 if unknown
   * @param speedError   Speed error in m/s or 0 if unknown
   * @param hdop         DOP (dilution of precision) of fix or -1 if unknown
   * @param satellites   Number of satellites used for the position fix or 0 if unknown
   * @param utcFixTimeInMillis Time of fix in milliseconds since 1970 UTC
   */
  void setGPSPosition(DirectedCoord pos, double altitude, double speed, double speedError,
                      double hdop, int satellites, long utcFixTimeInMillis);
}
