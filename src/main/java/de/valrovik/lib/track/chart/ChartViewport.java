package de.valrovik.lib.track.chart;

/**
 * The window of chart values shown: distance on the x axis, elevation on the y axis.
 */
public class ChartViewport
{
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;

	public ChartViewport()
	{
		this(0f, 0f, 0f, 0f);
	}

	public ChartViewport(float minX, float maxX, float minY, float maxY)
	{
		set(minX, maxX, minY, maxY);
	}

	public void set(float minX, float maxX, float minY, float maxY)
	{
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	public void setXRange(float minX, float maxX)
	{
		this.minX = minX;
		this.maxX = maxX;
	}

	public float getMinX()
	{
		return this.minX;
	}

	public float getMaxX()
	{
		return this.maxX;
	}

	public float getMinY()
	{
		return this.minY;
	}

	public float getMaxY()
	{
		return this.maxY;
	}

	public float getWidth()
	{
		return this.maxX - this.minX;
	}

	public float getHeight()
	{
		return this.maxY - this.minY;
	}
}
