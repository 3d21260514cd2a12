/*
 * Operations on tracks identified by a long id: matching, anchors, bounds, length, visibility,
 * direction and batch position processing.
 */
package de.valrovik.lib.track;

import de.valrovik.domain.entity.pos.Coord;

public interface TrackMatcher
{
	void enableTrackMatching(long id);
	boolean getTrackAnchor(long id, Coord result);
	boolean getTrackBounds(long id, Coord topLeft, Coord bottomRight);
	double getTrackLength(long id);
	boolean processPositions(TrackMatch[] matches);
	void setTrackVisible(long id, boolean visible);
	boolean toggleTrackDirection(long id, TrackMatch result);
}
