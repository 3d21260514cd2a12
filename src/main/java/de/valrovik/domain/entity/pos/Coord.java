package de.valrovik.domain.entity.pos;

public class Coord {
    private double latitude;
    private double longitude;

    public Coord(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Coord(final Coord pCoord) {
        latitude = pCoord.latitude;
        longitude = pCoord.longitude;
    }

    private static double cosMeanLatitude(final Coord pCoord1, final Coord pCoord2) {
        return Math.cos(Math.toRadians((pCoord1.latitude + pCoord2.latitude) / 2.0));
    }

    /**
     * Flat-earth approximation for short distances. For example, 0.01° of latitude is about 1111
     * m, and at 60° latitude 0.01° of longitude is about 556 m.
     */
    private static double distanceInMeters(final Coord pCoord1, final Coord pCoord2) {
        // 111111.11... meters per degree (40000 km / 360)
        final double dx =
                (pCoord2.longitude - pCoord1.longitude) * 111111.11111111111
                        * cosMeanLatitude(pCoord1, pCoord2);
        final double dy = (pCoord2.latitude - pCoord1.latitude) * 111111.11111111111;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns degrees clockwise from north in (-180, 180]: east gives 90, south 180, west -90.
     */
    public double bearingTo(final Coord pTarget) {
        final double dLat = pTarget.latitude - latitude;
        // Longitude is scaled by the cosine of the mean latitude so both deltas use the same unit.
        final double dLon = (pTarget.longitude - longitude) * cosMeanLatitude(this, pTarget);

        return Math.toDegrees(Math.atan2(dLon, dLat));
    }

    public double cosLatitude() {
        return Math.cos(Math.toRadians(latitude));
    }

    public double distanceTo(Coord endPos) {
        return distanceInMeters(this, endPos);
    }

    /**
     * copies the coordinates of another Coord object to this object.
     *
     * @param pSource the source Coord object to copy
     */
    public void assign(final Coord pSource) {
        latitude = pSource.latitude;
        longitude = pSource.longitude;
    }

    /**
     * retrieves the latitude.
     *
     * @return the latitude in degrees
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * retrieves the longitude.
     *
     * @return the longitude in degrees
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * sets the coordinates.
     *
     * @param pLatitude  the latitude in degrees
     * @param pLongitude the longitude in degrees
     */
    public void set(final double pLatitude, final double pLongitude) {
        latitude = pLatitude;
        longitude = pLongitude;
    }

    /**
     * returns a string that describes this object.
     *
     * @return the descriptive string
     */
    @Override
    public String toString() {
        return "[" + latitude + "/" + longitude + "]";
    }
}
