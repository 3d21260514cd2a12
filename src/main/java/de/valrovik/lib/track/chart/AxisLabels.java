/*
 * Formats and measures the tick labels of one chart axis; label i shows start + i*step through the
 * subclass's formatLabel.
 */
package de.valrovik.lib.track.chart;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Locale;

/**
 * Text labels of an axis.
 */
public abstract class AxisLabels
{
	private final Locale locale;
	private final Paint paint;
	private final float start;
	private final float step;
	/**
	 * Union of the text bounds of all measured labels, relative to the text baseline; it stays
	 * empty until measure runs.
	 */
	private final Rect bounds;

	/**
	 * Text bounds use a baseline origin, so bottom is the largest descent below the baseline.
	 */
	public float getBottom()
	{
		return bounds.bottom;
	}

	protected abstract String formatLabel(float value, Locale locale);

	public String getLabel(int index)
	{
		return formatLabel(this.start + index * this.step, this.locale);
	}

	public float getHeight()
	{
		return this.bounds.height();
	}

	public float getWidth()
	{
		return this.bounds.width();
	}

	public AxisLabels(Locale locale, Paint paint, float start, float step)
	{
		this.locale = locale;
		this.paint = paint;
		this.start = start;
		this.step = step;
		this.bounds = new Rect();
	}

	/**
	 * Must be called before the size getters. Measures labels 0 to labelCount-1 and keeps the
	 * union of their bounds, so the width and height are those of the largest label.
	 */
	public void measure(int labelCount)
	{
		final Rect textBounds = new Rect();

		this.bounds.setEmpty();

		for (int index = 0; index < labelCount; index++)
		{
			String text = getLabel(index);

			this.paint.getTextBounds(text,0, text.length(), textBounds);
			this.bounds.union(textBounds);
		}
	}
}
