/*
 * Callback that receives a single TrackMatch result.
 */
package de.valrovik.lib.track;

public interface TrackMatchListener
{
	void onMatch(TrackMatch result);
}
