/*
 * Holds one track's match result: a track id fixed at construction, a flag word, a distance and a
 * position. The native matcher fills it through set, and TrackManager copies it into its own
 * instance with copyFrom.
 */
package de.valrovik.lib.track;

import de.valrovik.domain.entity.pos.Coord;

public class TrackMatch {

    /**
     * The low two bits hold the direction, and bits 4 and 5 hold the match kind. For example,
     * flags 0x12 means backward and single: isBackward and isMatched are true, and isMulti is
     * false.
     */
    private static final int DIR_BACKWARD = 0x0002;
    private static final int DIR_FORWARD = 0x0001;
    private static final int DIR_MASK = 0x0003;
    private static final int KIND_MASK = 0x0030;
    private static final int KIND_MULTI = 0x0020;
    private static final int KIND_NONE = 0x0000;
    private static final int KIND_SINGLE = 0x0010;
    private final long trackId;
    private int flags;
    private double distance;
    private final Coord position;
    public TrackMatch(long trackId) {
        this.trackId = trackId;
        this.flags = DIR_FORWARD;
        this.position = new Coord(0.0, 0.0);
        this.distance = 0.0;
    }
    public double getDistance() {
        return distance;
    }
    public boolean isBackward() {
        return (flags & DIR_MASK) == DIR_BACKWARD;
    }
    public boolean isMatched() {
        return (flags & KIND_MASK) != KIND_NONE;
    }
    public boolean isMulti() {
        return (flags & KIND_MASK) == KIND_MULTI;
    }
    /**
     * Copies everything except trackId, so the target keeps its own identity.
     */
    public void copyFrom(TrackMatch src) {
        this.flags = src.flags;
        this.distance = src.distance;
        this.position.assign(src.position);
    }
    public long getTrackId() {
        return trackId;
    }
    public void reset() {
        // Clears only the kind bits, so the match reads as unmatched but keeps its direction.
        flags = (flags & ~KIND_MASK) | KIND_NONE;
    }
    public void set(int flags, double distance, double lat, double lng) {
        this.flags = flags;
        this.distance = distance;
        this.position.set(lat, lng);
    }
}
