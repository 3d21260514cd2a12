package de.valrovik.domain.entity.pos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A GPS coordinate with a direction heading.
 */
public class DirectedCoord extends Coord implements Parcelable {
    /**
     * Required by Parcelable to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DirectedCoord> CREATOR = new Parcelable.Creator<DirectedCoord>() {
        @Override
        public DirectedCoord createFromParcel(Parcel in) {
            return new DirectedCoord(in);
        }

        @Override
        public DirectedCoord[] newArray(int size) {
            return new DirectedCoord[size];
        }
    };
    private double heading;

    /**
     * constructor.
     */
    public DirectedCoord() {
        super(0, 0);
        heading = 0.0;
    }

    /**
     * constructor.
     *
     * @param latitude  latitude in degrees
     * @param longitude longitude in degrees
     * @param heading   angle between north and direction of movement in degrees
     */
    public DirectedCoord(final double latitude, final double longitude, final double heading) {
        super(latitude, longitude);
        this.heading = heading;
    }

    protected DirectedCoord(Parcel in) {
        // Java evaluates arguments left to right, so the first double read is the latitude. This
        // read order must match writeToParcel.
        super(in.readDouble(), in.readDouble());
        this.heading = in.readDouble();
    }

    /**
     * constructor.
     *
     * @param pCoord Coord object
     * @param pHeading angle between north and direction of movement in degrees
     */
    public DirectedCoord(final Coord pCoord, double pHeading) {
        super(pCoord);
        heading = pHeading;
    }

    /**
     * copy constructor.
     *
     * @param pOrig the original to copy data from
     */
    public DirectedCoord(final DirectedCoord pOrig) {
        super(pOrig);
        heading = pOrig.heading;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * sets the coordinates and heading.
     *
     * @param pPosition Coord object that supplies the coordinates
     * @param pHeading angle between north and direction of movement in degrees
     */
    public void setCoordAndHeading(final Coord pPosition, double pHeading) {
        super.assign(pPosition);
        heading = pHeading;
    }

    /**
     * retrieves the heading.
     *
     * @return the heading in degrees
     */
    public double getHeading() {
        return heading;
    }

    /**
     * copies the data of another DirectedCoord object to this object.
     *
     * @param pSource the source DirectedCoord object to copy
     */
    public void copyFrom(final DirectedCoord pSource) {
        super.assign(pSource);
        heading = pSource.heading;
    }

    /**
     * sets the coordinates.
     *
     * @param pLatitude  the latitude in degrees
     * @param pLongitude the longitude in degrees
     * @param pHeading   the heading
     */
    public void set(final double pLatitude, final double pLongitude, final double pHeading) {
        // This overloads Coord.set rather than overriding it. The two-argument set leaves the
        // heading unchanged.
        super.set(pLatitude, pLongitude);
        heading = pHeading;
    }

    /**
     * returns a string that describes this object.
     *
     * @return the descriptive string
     */
    @Override
    public String toString() {
        return super.toString() + " heading: " + heading + "\u00B0";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the Parcel format read by the Parcel constructor.
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        dest.writeDouble(heading);
    }
}
