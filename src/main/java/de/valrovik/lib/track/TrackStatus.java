/*
 * Read access to the current track entry and whether one is present.
 */
package de.valrovik.lib.track;

import de.valrovik.domain.entity.track.TrackEntry;

public interface TrackStatus {
    TrackEntry getTrack();

    boolean hasTrack();
}
