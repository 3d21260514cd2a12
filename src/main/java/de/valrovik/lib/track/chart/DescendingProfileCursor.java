/*
 * Profile cursor over distances mirrored at the profile end, so the profile is walked backwards.
 * The start value goes in slot 2 and the stop value in slot 0, and the search runs from the last
 * sample toward the first.
 */
package de.valrovik.lib.track.chart;

import de.valrovik.domain.entity.track.ElevationProfile;

public class DescendingProfileCursor extends ProfileCursor
{
	private final float totalDistance;

	/**
	 * Steps down from start while the mirrored distance is at most value, then returns the next
	 * index, capped at end. For example, with distances 0, 100, 200, 300 (mirrored 300, 200, 100,
	 * 0) and value 150, it returns 2.
	 */
	private int findIndexBackward(ElevationProfile profile, int start, int end, float value)
	{
		int source = start;

		while (source > 0 && sampleAt(profile, source) <= value)
			source--;

		return Math.min(source + 1, end);
	}

	@Override
	protected float sampleAt(ElevationProfile profile, int index)
	{
		return this.totalDistance - profile.getDistance(index); // Distance mirrored at the profile end
	}

	@Override
	protected boolean isAscending()
	{
		return false;
	}

	/**
	 * Slots are searched in the order 2, 1, 0, each starting at the index found for the previous
	 * slot.
	 */
	@Override
	protected void computeIndices(ElevationProfile profile, float[] values, int[] indices)
	{
		final int lastIndex = profile.size() - 1;

		setIndex(2, findIndexBackward(profile, lastIndex, lastIndex, values[2]));
		setIndex(1, findIndexBackward(profile, indices[2], lastIndex, values[1]));
		setIndex(0, findIndexBackward(profile, indices[1], lastIndex, values[0]));
	}

	@Override
	protected void setValues(float[] values, float startValue, float pivotValue, float stopValue)
	{
		values[2] = startValue;
		values[1] = pivotValue;
		values[0] = stopValue;
	}

	public DescendingProfileCursor(ElevationProfile profile)
	{
		super(profile);
		this.totalDistance = profile.getTotalDistance();
	}

}
