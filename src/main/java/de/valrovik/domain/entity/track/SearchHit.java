/*
 * Pairs a track entry with a coordinate, keeping both references as given and exposing them
 * through getters.
 */
package de.valrovik.domain.entity.track;

import de.valrovik.domain.entity.pos.Coord;

public class SearchHit {
    private final TrackEntry entry;
    private final Coord coord;

    public SearchHit(TrackEntry pEntry, Coord pPosition) {
        entry = pEntry;
        coord = pPosition;
    }

    public Coord getCoord() {
        return coord;
    }

    public TrackEntry getEntry() {
        return entry;
    }
}
