package de.valrovik.lib.nmea;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks and filters NMEA GPS fixes, producing smoothed {@link Location} updates via {@link FixListener}.
 *<p>
 * Uses GpsStatus below API 24 and GnssStatus from API 24 on.
 */
public class NmeaLocationTracker implements GpsEventListener, LocationListener {
    private final static String LOG_TAG = NmeaLocationTracker.class.getSimpleName();

    /**
     * Delay in millis after an accurate fix before the last position is emitted again.
     */
    private final int staleTimeoutMs;

    /**
     * Listeners of GPS events.
     */
    private final Set<FixListener> listeners = new HashSet<>();

    /**
     * Second of the minute of the previously processed fix.
     */
    private long lastFixSecond = 0L;

    /**
     * Absolute timestamp in milliseconds after which the current position is emitted again.
     */
    private long nextDeadline = 0L;

    /**
     * Interval in milliseconds at which position is emitted to listeners.
     */
    private final int emitIntervalMs;

    /**
     * Previous position. Used to estimate speed, vertical speed and bearing of {@link #currentLocation}.
     */
    private final Location lastLocation;

    /**
     * Copy of the current position with zero speed, emitted when no new fix arrived in time.
     */
    private final Location predictedLocation;

    /**
     * Cached location containing the most recent position.
     */
    private final Location currentLocation;

    /**
     * Registers for NMEA and GPS status events.
     */
    private final NmeaRegistrar registrar;

    private final LocationManager locationManager;
    private boolean started = false;
    /**
     * Set when a $GNGNS line carries a fix. While it is set, GNS lines from other talkers are
     * skipped and GGA lines are not processed at all. It is cleared by a $GNGNS line without a
     * fix, at each emit deadline and on start.
     */
    private boolean gnsSeenRecently = false;
    /**
     * Set when a $GNGGA line carries a fix. While it is set, GGA lines from other talkers are
     * skipped. It is cleared by a $GNGGA line without a fix, at each emit deadline and on start.
     */
    private boolean ggaSeenRecently = false;

    /**
     * Construct a tracker.
     *
     * @param context Context used to get the Android location manager.
     */
    public NmeaLocationTracker(final Context context) {
        // Defaults: a 10.5 s stale timeout and a 0.95 s emit interval.
        this(context, 10500, 950);
    }

    /**
     * Construct a tracker.
     *
     * @param context Context used to get the Android location manager.
     * @param staleTimeoutMs Delay in millis after an accurate fix before the last position is emitted again.
     * @param emitIntervalMs Maximum interval in millis at which location is emitted to listeners.
     */
    public NmeaLocationTracker(final Context context, final int staleTimeoutMs, final int emitIntervalMs) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.registrar = new Api24NmeaRegistrar(this);
        }
        else {
            this.registrar = new LegacyNmeaRegistrar(this);
        }

        // An hdop of 50 fails isFixAccurate (hdop < 50). Until a real fix arrives, nothing is
        // emitted and addListener delivers no initial position.
        final Bundle defaultExtras = new Bundle();
        defaultExtras.putInt("satellites", 0);
        defaultExtras.putDouble("hdop", 50.);
        defaultExtras.putFloat("vspeed", 0f);

        // previous position. Needed for speed, vspeed and bearing
        this.lastLocation = new Location(LocationManager.GPS_PROVIDER);
        // cache for current position
        this.currentLocation = new Location(LocationManager.GPS_PROVIDER);
        // cache for position to be emitted on interval
        this.predictedLocation = new Location(LocationManager.GPS_PROVIDER);

        // Each location gets its own copy of the defaults, so writing extras on one does not
        // change the other.
        this.lastLocation.setExtras(new Bundle(defaultExtras));
        this.currentLocation.setExtras(new Bundle(defaultExtras));

        this.staleTimeoutMs = staleTimeoutMs;
        this.emitIntervalMs = emitIntervalMs;
    }

    /**
     * Smoothes the bearing of the current location. Bearing change is made smaller for slower movements.
     *
     */
    private void smoothBearing() {
        // at least some speed is needed; below that the bearing is too noisy
        final float lastBearing = lastLocation.getBearing();
        // Speed is in m/s; 1 m/s is 3.6 km/h.
        final float currentSpeedKmh = currentLocation.getSpeed() * 3.6f;
        float bearing;

        // Below 3 km/h the previous bearing is kept unchanged.
        if (currentSpeedKmh >= 3f) {
            // smoothing rate: 1/16 at 3 km/h, 1/1 at 40 km/h
            final float currentBearingEstimate = lastLocation.bearingTo(currentLocation);
            // smoothing factor for lower speeds
            int smoothness;
            if (currentSpeedKmh < 5) {
                smoothness = 16;
            } else if (currentSpeedKmh < 10) {
                smoothness = 8;
            } else if (currentSpeedKmh < 25) {
                smoothness = 4;
            } else if (currentSpeedKmh < 40) {
                smoothness = 2;
            } else {
                smoothness = 1;
            }

            // Example: last bearing 350°, estimate 10°, wrapped difference +20°. At 7 km/h the
            // smoothness is 8, so the new bearing is 352.5°.
            bearing = lastBearing + angleDifference(currentBearingEstimate, lastBearing) / smoothness;
        }
        else {
            // no real smoothing: slow speed is too noisy for bearings.
            bearing = lastBearing;
        }

        // Input lies within -180..540 (bearing 0..360 plus at most ±180), so the single wrap in
        // normalizeBearing is enough.
        currentLocation.setBearing(normalizeBearing(bearing));
    }

    /**
     * Schedules the next deadline in milliseconds.
     * @param millis Interval in milliseconds
     */
    private void scheduleDeadline(final int millis) {
        // Uses wall-clock time, so a change of the system clock moves the deadline.
        nextDeadline = System.currentTimeMillis() + millis;
    }

    /**
     * From last known position and elapsed time estimate speed and vertical speed.
     *
     * @param seconds Number of seconds since last GPS fix.
     */
    private void estimateSpeed(final float seconds) {
        // The measured speed is blended with the previously stored speed. Example: stored 10 m/s,
        // measured 12 m/s, difference 2 gives (10 + 36) / 4 = 11.5 m/s. A difference of 80 m/s or
        // more counts as an outlier: speed stays as it was and vspeed becomes 0.
        final float deltaS = lastLocation.distanceTo(currentLocation);
        final float speed = deltaS / seconds;
        final float gpsSpeed = lastLocation.getSpeed();
        float deltaToGPS = Math.abs(gpsSpeed - speed);

        if (deltaToGPS < 80f) {
            if (deltaToGPS > 8.5) {
                currentLocation.setSpeed((gpsSpeed + speed) / 2f);
            } else {
                currentLocation.setSpeed((gpsSpeed + speed * 3f) / 4f);
            }
            final double altDiff = currentLocation.getAltitude() - lastLocation.getAltitude();
            // Vertical speed is in m/s.
            currentLocation.getExtras().putFloat("vspeed", (float) altDiff / seconds);
        } else {
            currentLocation.getExtras().putFloat("vspeed", 0f);
        }
    }

    /**
     * Calculates the signed delta between two angles performing angle wrap around.
     *
     * @param a First angle
     * @param b Second angle
     * @return Signed difference between two angles given in range -180°...180°, wrapping around.
     */
    private float angleDifference(float a, float b){
        // Each angle is wrapped first, so the result lies in -180..180 for inputs within
        // -540..540.
        return normalizeBearingDelta(normalizeBearingDelta(a) - normalizeBearingDelta(b));
    }


    /**
     * Check the fix quality field of a GGA line.
     *
     * @param nmeaFields NMEA line split on ','.
     * @return False if the fix quality is not above 0; true otherwise.
     */
    private boolean hasValidGgaFix(String[] nmeaFields) {
        // Field 6 of GGA is the fix quality; an empty, zero or unparsable value means no fix.
        return parseNumber(nmeaFields[6]) > 0.;
    }


    /**
     * Check if NMEA line is a fix line.
     *
     * @param nmeaFields NMEA line split on ','.
     * @return True if at least one character of the mode field is not 'N'.
     */
    private boolean hasValidGnsMode(String[] nmeaFields) {
        // Field 6 of GNS holds one mode character per constellation, and 'N' means no fix. An
        // empty field returns false.
        for (int i = 0; i < nmeaFields[6].length(); i++)
            if (nmeaFields[6].charAt(i) != 'N')
                return true;

        return false;
    }


    /**
     * Normalises accumulated angle over -180°...180°.
     *
     * @param newBearing Angle to normalise
     * @return Normalised angle
     */
    private float normalizeBearingDelta(float newBearing) {
        // Applies only one wrap, so input must lie within -540..540 to end up in range.
        if (newBearing <= -180f) {
            newBearing += 360f;
        }
        else  if (newBearing > 180f) {
            newBearing -= 360f;
        }
        return newBearing;
    }

    /**
     * Process a NMEA fix.
     *
     * @param nmeaFields NMEA line split on ','.
     * @param androidTimeMs Timestamp millis when NMEA line was received, or 0.
     * @return True if accurate fix received.
     */
    private boolean processFix(String[] nmeaFields, long androidTimeMs) {
        // The time field is hhmmss(.ss); the int cast binds before %, so "123519.00" gives 123519
        // % 100 = 19.
        final int nmeaSecond = (int) parseNumber(nmeaFields[1]) % 100;

        // Empty coordinate fields give 0.
        final double lat = parseCoordinate(nmeaFields[2], nmeaFields[3]);
        final double lng = parseCoordinate(nmeaFields[4], nmeaFields[5]);
        final double alt = parseNumber(nmeaFields[9]);
        final int sat = (int) parseNumber(nmeaFields[7]);
        final double hdop = parseNumber(nmeaFields[8]);

        // The current fix must become the previous one before it is overwritten, because speed and
        // bearing are derived from the pair.
        this.lastLocation.set(this.currentLocation);
        this.currentLocation.setLatitude(lat);
        this.currentLocation.setLongitude(lng);
        // An empty altitude field keeps the previous altitude.
        if (!nmeaFields[9].isEmpty()) {
            this.currentLocation.setAltitude(alt);
        }
        this.currentLocation.getExtras().putInt("satellites", sat);
        // Fewer than 3 satellites forces hdop to 50, which marks the fix as not accurate.
        this.currentLocation.getExtras().putDouble("hdop", sat < 3 ? 50.0 : hdop);
        // A timestamp of 0 is replaced by the current wall-clock time.
        this.currentLocation.setTime(androidTimeMs == 0L ? System.currentTimeMillis() : androidTimeMs);

        if( isFixAccurate(this.lastLocation) && isFixAccurate(this.currentLocation) ) {
            // Wraps across the minute: last second 58, now 2 gives (2 + 60 - 58) % 60 = 4. A delta
            // of 0 or of 5 s and more skips the speed and bearing estimates.
            final long timeDeltaS = (nmeaSecond + 60 - lastFixSecond) % 60;

            if (0 < timeDeltaS && timeDeltaS < 5) {
                estimateSpeed(timeDeltaS);
                smoothBearing();
            }
        }

        // Updated for inaccurate fixes too, so isNewSecond also filters repeats of those.
        this.lastFixSecond = nmeaSecond;

        if (isFixAccurate(this.currentLocation)) {
            notifyListeners(this.currentLocation);
            // An accurate fix pushes the next repeat emission staleTimeoutMs into the future.
            scheduleDeadline(staleTimeoutMs);
        }
        return isFixAccurate(this.currentLocation);
    }


    /**
     * Process one NMEA line and try to create a fix.
     *
     * @param nmeaFields NMEA sentence splitted at ','.
     * @param androidTimeMs Timestamp in millis when NMEA line was received or 0.
     * @return True if sentence was a fix.
     */
    private boolean handleGga(String[] nmeaFields, long androidTimeMs) {
        // Fields up to index 9 are read. String.split drops trailing empty strings, so a line
        // ending in empty fields can fail this length check.
        if (nmeaFields.length > 9 && hasValidGgaFix(nmeaFields)) {
            final boolean isValidGpsFixSentence = isGgaFixLine(nmeaFields);

            if (isValidGpsFixSentence) {
                ggaSeenRecently  = true;
            }

            // GNS takes priority. A GGA line is used only once per second, and a non-GN talker
            // only when no $GNGGA fix was seen recently.
            if (isNewSecond(nmeaFields) && !this.gnsSeenRecently &&
                    (isValidGpsFixSentence || !ggaSeenRecently)) {
                return processFix(nmeaFields, androidTimeMs);
            }
            // Returns true even when the line is skipped, so a valid but duplicate line never
            // triggers maybeEmit.
            return true;
        }
        else if (isGgaFixLine(nmeaFields)) {
            // A $GNGGA line without a fix lets GGA lines from other talkers be used again.
            ggaSeenRecently  = false;
        }
        return false;
    }


    /**
     * Process one NMEA line and try to create a fix.
     *
     * @param nmeaFields NMEA sentence splitted at ','.
     * @param androidTimeMs Timestamp in millis when NMEA line was received or 0.
     * @return True if sentence was a fix.
     */
    private boolean handleGns(String[] nmeaFields, long androidTimeMs) {
        if (nmeaFields.length > 9 && hasValidGnsMode(nmeaFields)) {
            final boolean isValidGpsFixSentence = isGnsFixLine(nmeaFields);
            if (isValidGpsFixSentence) {
                gnsSeenRecently = true;
            }

            // Same rules as handleGga, except that GGA state is ignored.
            if (isNewSecond(nmeaFields) &&
                    // process only one sentence per cycle
                    (isValidGpsFixSentence || !gnsSeenRecently)) {
                return processFix(nmeaFields, androidTimeMs);
            }
            return true;
        }
        else if (isGnsFixLine(nmeaFields)) {
            gnsSeenRecently = false;
        }
        return false;
    }


    /**
     * Extracts the HDOP value from the location object.
     *
     * @param location Location object where to get hdop value.
     * @return hdop
     */
    public static double getHdop(Location location){
        // NmeaLocationTracker does not support HDOP values from other providers than itself.
        return location.getExtras().getDouble("hdop", -1d);
    }


    /**
     * Extracts the number of satellites used to calculate a position. Positions of type network or passive have no satellites.
     *
     * @param location Location object where to get number of satellites.
     * @return satellites or 0
     */
    public static int getSatellites(Location location){
        return location.getExtras().getInt("satellites", 0);
    }


    /**
     * Extracts the vertical speed from location. Positions of type network or passive have no vertical speed.
     *
     * @param location Location object where to get vertical speed.
     * @return Vertical speed in m/s or 0.
     */
    public static float getVerticalSpeed(Location location){
        return location.getExtras().getFloat("vspeed", 0f);
    }


    /**
     * Check if NMEA line is a GGA line.
     *
     * @param nmeaSentence NMEA, not null.
     * @return True if NMEA line starts with $GxGGA.
     */
    private boolean isGgaSentence(String nmeaSentence) {
        // here we know that nmeaSentence is not null
        return nmeaSentence.startsWith("$G") &&
                nmeaSentence.substring(3, 6).equals("GGA");
    }


    /**
     * Check if NMEA splitted line is a $GNGGA line.
     *
     * @param nmeaFields Splitted line.
     * @return True if line is a $GNGGA line
     */
    private boolean isGgaFixLine(String[] nmeaFields) {
        // Only the combined "GN" talker counts.
        if ("$GNGGA".equals(nmeaFields[0])) {
            return true;
        }
        return false;
    }

    /**
     * Check if NMEA splitted line is a $GNGNS line.
     *
     * @param nmeaFields An NMEA line.
     * @return True if line is a $GNGNS line.
     */
    private boolean isGnsFixLine(String[] nmeaFields) {
        if ("$GNGNS".equals(nmeaFields[0])) {
            return true;
        }
        return false;
    }

    private boolean isGnsLine(final String nmeaSentence) {
        // Only $GNGNS lines reach handleGns; GNS lines from other talkers are ignored.
        return nmeaSentence.startsWith("$GNGNS");
    }

    /**
     * Check if the second of the NMEA line differs from the second of the last fix.
     *
     * @param nmeaFields NMEA sentence splitted at ','.
     * @return True if line is a new position line, but is not from current second.
     */
    private boolean isNewSecond(String[] nmeaFields) {
        // lastFixSecond starts at 0, so a line at second 00 before any fix counts as already seen.
        return (int)parseNumber(nmeaFields[1]) % 100 != lastFixSecond;
    }


    /**
     * Check if fix is accurate enough by its HDOP.
     *
     * @param location Case. Not null.
     * @return True if HDOP is not set or below limit.
     */
    private boolean isFixAccurate(Location location){
        final Bundle b = location.getExtras();
        // A missing hdop key counts as accurate; 50 or more does not.
        return !b.containsKey("hdop") || b.getDouble("hdop") < 50;
    }


    /**
     * Special parser for coordinates. Parses the given string as degrees and minutes, with
     * hemisphere. As an example, "4807.038" and "N" is parsed as
     * 48 degrees + 7.038 minutes north. This is same format as used in NMEA lines.
     * <p>
     * The coordinate is converted into dd.ddd.. format.
     * </p>
     *
     * @param value the input string, must not be {@code null}
     * @param hemi hemisphere as N, S, E, or W.
     * @return the parsed coordinate, in decimal degrees format, or 0 if a field is empty
     */
    private double parseCoordinate(String value, String hemi) {
        // An empty value or hemisphere gives 0, which cannot be told apart from a real 0°
        // coordinate.
        if (!value.isEmpty() &&
            !hemi.isEmpty()) {
            final double abs = parseNumber(value);
            // ddmm.mmmm: "4807.038" gives 48 + 7.038 / 60 ≈ 48.1173°.
            final double decimal = (int) (abs / 100);
            final double result = decimal + (abs % 100) / 60;
            // S and W are negated, case-insensitive; any other hemisphere text is treated as
            // positive.
            return "S".equalsIgnoreCase(hemi) || "W".equalsIgnoreCase(hemi)? -result : result ;
        }
        return 0D;
    }


    /**
     * Parses a double. Returns zero if field is empty or not a number.
     *
     * @param value Field to parse.
     * @return Number or 0D.
     */
    private double parseNumber(String value) {
        if (value.isEmpty()) {
            // Empty and unparsable fields both return 0.
            return 0L;
        }

        try {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException nfe) {
            return 0;
        }
    }


    /**
     * Checks dead line and emits position.
     *
     * @param intervalMs Interval in ms when listeners will be called.
     */
    private void maybeEmit(final int intervalMs) {
        // Checked only when a GGA or GNS line without a usable fix arrives; there is no timer.
        if (System.currentTimeMillis() >= nextDeadline) {
            if (isFixAccurate(currentLocation)) {
                // The held position is sent with speed 0 so that listeners see a stationary
                // repeat.
                predictedLocation.set(currentLocation);
                predictedLocation.setSpeed(0f);
                notifyListeners(predictedLocation);
            }
            scheduleDeadline(intervalMs);
            // Resetting the talker flags each interval lets another source take over if the
            // preferred one stops sending.
            ggaSeenRecently = false;
            gnsSeenRecently = false;
        }
    }


    /**
     * Notifies all listeners.
     *
     * @param location New GPS position.
     */
    private void notifyListeners(final Location location) {
        // HashSet order is unspecified. Calling addListener or removeListener from within onFix
        // would throw ConcurrentModificationException during this loop.
        for (FixListener l: listeners) {
            l.onFix(location);
        }
    }


    /**
     * Normalises accumulated angle over 0°..360°.
     *
     * @param newBearing Angle to normalise
     * @return Normalised angle
     */
    private float normalizeBearing(float newBearing) {
        // Applies only one wrap, so input must lie within -360..720.
        if (newBearing < 0) {
            newBearing += 360f;
        }
        else if (newBearing >= 360f){
            newBearing -= 360f;
        }
        return newBearing;
    }


    /**
     * Start the tracking. Permission problems are logged.
     */
    public void start() {
        try {
            registrar.register(locationManager);
            // Requests GPS updates every 900 ms with no minimum distance. The delivered locations
            // are ignored; positions come only from NMEA.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 900, 0, this);
            started = true;
            // Flags are reset so that suppression from an earlier session does not carry over.
            gnsSeenRecently = false;
            ggaSeenRecently = false;
        } catch (SecurityException e) {
            // start never throws; a missing location permission and any other failure are only
            // logged.
            Log.w(LOG_TAG, "start failed due to missing permissions", e);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "start failed", t);
        }
    }

    /**
     * Stop the tracking. Permission problems are logged.
     */
    public void stop() {
        try {
            // Only SecurityException is caught here; other exceptions propagate to the caller.
            locationManager.removeUpdates(this);
            registrar.unregister(locationManager);
            started = false;
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "stop failed due to missing permissions", e);
        }
    }

    @Override
    public void onGpsStopped() {
        // nothing to do here
    }

    @Override
    public void onGpsStarted() {
        // nothing to do here
    }


    /**
     * Add a {@link FixListener}.
     * @param listener a not-{@code null} {@code FixListener}
     */
    public void addListener(FixListener listener){
        listeners.add(listener);
        // A new listener at once receives the current position if it is accurate; adding it again
        // repeats this call without creating a duplicate.
        if (isFixAccurate(currentLocation)) {
            listener.onFix(currentLocation);
        }
    }

    /**
     * Remove a {@link FixListener}.
     * @param listener a not-{@code null} {@code FixListener}
     */
    public void removeListener(FixListener listener){
        listeners.remove(listener);
    }


    /**
     * Retrieve the tracking state of this monitor.
     * @return true, if this tracker is active
     */
    public boolean isStarted() {
        return started;
    }


    @Override
    public void onNmeaReceived(final long timestamp, final String nmea) {
        boolean valid = true;
        if (isGgaSentence(nmea)) {
            valid = handleGga(nmea.split(","), timestamp);
        }
        else if (isGnsLine(nmea)) {
            valid = handleGns(nmea.split(","), timestamp);
        }

        // Sentences other than GGA/GNS leave valid true and never trigger emission.
        if (!valid) {
            // no fix in this sentence: emit the last position again if due
            maybeEmit(emitIntervalMs);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // IGNORE
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // IGNORE
    }

    @Override
    public void onProviderEnabled(String provider) {
        // IGNORE
    }

    @Override
    public void onProviderDisabled(String provider) {
        // IGNORE
    }


    /**
     * Listeners receive the tracker's own Location instances, which are modified by later fixes;
     * copy one to keep it.
     */
    public interface FixListener {
        /**
         * Called with a new GPS fix.
         * @param location New GPS fix.
         */
        void onFix(Location location);
    }
}
