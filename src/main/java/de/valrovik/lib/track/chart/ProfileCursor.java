/*
 * Tracks three markers on an elevation profile, start, pivot and stop. Each holds a value in
 * sample space, the index of the sample found for it, a flag for lying between samples, and its
 * interpolated elevation. Subclasses define the sample space (sampleAt, isAscending), which slot
 * holds which marker (setValues) and the index search (computeIndices). resetTo and pinTo clamp
 * the markers and recompute everything, and emitSegments streams the markers and the samples
 * between them, flipping the direction flag at the pivot.
 */
package de.valrovik.lib.track.chart;

import de.valrovik.domain.entity.track.ElevationProfile;

/**
 * Start, pivot and stop markers on an elevation profile and the samples between them.
 */
public abstract class ProfileCursor
{
	public interface ProfileSegmentSink
	{
		void accept(float distance, float elevation, boolean ascending);
	}

	private final ElevationProfile profile;
	/**
	 * Each array is indexed by slot 0, 1 or 2; which slot holds start or stop depends on
	 * setValues.
	 */
	private final float[] values;
	private final float[] positions;
	private final int[] indices;
	private final boolean[] flags;
	private boolean pinned;
	private float pinnedValue;

	/**
	 * For example, with min -50, max 800 and pivot 900 on a 600 m profile, the values become 0,
	 * 600 and 600. Values are stored before computeIndices, which reads them.
	 */
	private void setClamped(float minValue, float maxValue, float value)
	{
		float startValue = Math.max(0f, minValue);
		float stopValue = Math.min(this.profile.getTotalDistance(), maxValue);
		float targetValue;

		if (value < startValue)
			targetValue = startValue;
		else if (value > stopValue)
			targetValue = stopValue;
		else
			targetValue = value;
		setValues(this.values, startValue, targetValue, stopValue);
		computeIndices(this.profile, this.values, this.indices);
	}

	/**
	 * Index 0 has no preceding sample, so its elevation is used as is instead of being
	 * interpolated.
	 */
	private float valueAt(int index, float distance)
	{
		float elevation;

		if (index == 0)
			elevation = this.profile.getElevation(0);
		else
			elevation = interpolate(distance, index);

		return elevation;
	}

	/**
	 * Linear interpolation between the sample before index and the sample at index. For example,
	 * samples at 100 and 200 with elevations 500 and 520 give 510 at 150.
	 */
	private float interpolate(float distance, int index)
	{
		float startDistance = sampleAt(this.profile, index - 1);
		float finalDistance = sampleAt(this.profile, index);
		float startElevation = this.profile.getElevation(index - 1);
		float finalElevation = this.profile.getElevation(index);

		return startElevation + (distance - startDistance) * (finalElevation - startElevation) / (finalDistance - startDistance);
	}

	protected abstract float sampleAt(ElevationProfile profile, int index);

	protected abstract boolean isAscending();

	public boolean isPinned()
	{
		return this.pinned;
	}

	/**
	 * Emits the start point when it lies between samples and differs from the pivot, then the
	 * samples up to the pivot with the cursor's direction. It then emits the pivot point and the
	 * samples after it with the opposite flag, and finally the stop point when it lies between
	 * samples.
	 */
	public void emitSegments(ProfileSegmentSink sink)
	{
		boolean ascending = isAscending();

		if (this.flags[0] && this.values[0] != this.values[1])
			sink.accept(this.values[0], this.positions[0], ascending);

		for (int index = this.indices[0]; index < this.indices[1]; index++)
			sink.accept(sampleAt(this.profile, index), this.profile.getElevation(index), ascending);

		if (this.flags[1])
			sink.accept(this.values[1], this.positions[1], !ascending);

		// When the pivot and stop share an index and the pivot sits on a sample, that sample is
		// emitted once.
		if (this.indices[1] == this.indices[2] && !this.flags[1])
			sink.accept(sampleAt(this.profile, this.indices[1]), this.profile.getElevation(this.indices[1]), ascending);
		else
		{
			// When stop lies on a sample, the loop includes that sample; otherwise it ends before
			// it and the interpolated stop point follows.
			int lastIndex = this.indices[2] + (this.flags[2] ? 0 : 1);

			for (int index = this.indices[1]; index < lastIndex; index++)
				sink.accept(sampleAt(this.profile, index), this.profile.getElevation(index), !ascending);
		}

		if (this.flags[2])
			sink.accept(this.values[2], this.positions[2], !ascending);
	}

	public float getPinnedValue()
	{
		return this.pinnedValue;
	}

	public ProfileCursor(ElevationProfile profile)
	{
		this.profile = profile;
		// The values start out spanning the whole profile, but indices, flags and positions stay
		// at zero until resetTo or pinTo runs.
		this.values = new float[]{ 0f, 0f, profile.getTotalDistance() };
		this.positions = new float[]{ 0f,0f, 0f };
		this.indices = new int[]{ 0, 0, 0 };
		this.flags = new boolean[]{ false, false, false };
		this.pinned = false;
		this.pinnedValue = 0f;
	}

	/**
	 * The pivot is placed at the clamped start.
	 */
	public void resetTo(float minValue, float maxValue)
	{
		this.pinned = false;
		this.pinnedValue = 0f;
		setClamped(minValue, maxValue, minValue);
	}

	public void pinTo(float minValue, float maxValue, float pivotValue)
	{
		this.pinned = true;
		this.pinnedValue = pivotValue;
		setClamped(minValue, maxValue, pivotValue);
	}

	/**
	 * Called by computeIndices after setValues has filled the values; the position is interpolated
	 * from the sample before index.
	 */
	protected void setIndex(int entryIndex, int index)
	{
		this.indices[entryIndex] = index;
		this.flags[entryIndex] = this.values[entryIndex] != sampleAt(this.profile, index); // Set if the value lies between samples
		this.positions[entryIndex] = valueAt(index, this.values[entryIndex]);
	}

	protected abstract void computeIndices(ElevationProfile profile, float[] values, int[] indices);

	protected abstract void setValues(float[] values, float startValue, float pivotValue, float stopValue);

}
