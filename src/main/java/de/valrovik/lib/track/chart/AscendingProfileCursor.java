/*
 * Profile cursor over the raw cumulative distances, searching forward from the start marker to the
 * stop marker.
 */
package de.valrovik.lib.track.chart;

import de.valrovik.domain.entity.track.ElevationProfile;

public class AscendingProfileCursor extends ProfileCursor
{
	/**
	 * Linear scan that returns the first index from start whose distance is at least value, or end
	 * if none is. For example, with distances 0, 100, 200, 300 and value 150, it returns 2.
	 */
	private int findIndexForward(ElevationProfile profile, int start, int end, float value)
	{
		int target = start;

		while (target < end && sampleAt(profile, target) < value)
			target++;

		return target;
	}

	@Override
	protected float sampleAt(ElevationProfile profile, int index)
	{
		return profile.getDistance(index);
	}

	@Override
	protected boolean isAscending()
	{
		return true;
	}

	/**
	 * Slots hold start ≤ pivot ≤ stop, so each search resumes at the previous slot's index instead
	 * of rescanning from 0.
	 */
	@Override
	protected void computeIndices(ElevationProfile profile, float[] values, int[] indices)
	{
		final int lastIndex = profile.size() - 1;

		setIndex(0, findIndexForward(profile, 0, lastIndex, values[0]));
		setIndex(1, findIndexForward(profile, indices[0], lastIndex, values[1]));
		setIndex(2, findIndexForward(profile, indices[1], lastIndex, values[2]));
	}

	@Override
	protected void setValues(float[] values, float startValue, float pivotValue, float stopValue)
	{
		values[0] = startValue;
		values[1] = pivotValue;
		values[2] = stopValue;
	}

	public AscendingProfileCursor(ElevationProfile profile)
	{
		super(profile);
	}

}
