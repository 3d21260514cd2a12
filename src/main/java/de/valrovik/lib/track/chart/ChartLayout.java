/*
 * Computes the geometry of a chart bitmap from the measured axes: insets around the plot
 * (contentRect), the bitmap size (clipRect) and the plot area (plotRect). The calls must run in
 * order: computeContentRect, computeClipRect, computePlotRect. It also widens elevation ranges
 * with a Style and builds the matrix from profile coordinates to plot pixels.
 */
package de.valrovik.lib.track.chart;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class ChartLayout
{
	/**
	 * Holds inset amounts on each side rather than a rectangle; computePlotRect subtracts them
	 * from the clip rect.
	 */
	private final RectF contentRect;
	private final RectF plotRect;
	private final Rect clipRect;
	private final float paddingStart;
	private final float paddingTop;
	private final float labelInset;

	/**
	 * Outer padding of the chart in pixels.
	 */
	public float getPaddingStart()
	{
		return this.paddingStart;
	}

	public float getLabelInset()
	{
		return this.labelInset;
	}

	public RectF getPlotRect()
	{
		return this.plotRect;
	}

	public Rect getClipRect()
	{
		return this.clipRect;
	}

	/**
	 * Returns the style's base when it lies below value. Otherwise it floors to a multiple of
	 * round, and steps down one more offset when value lies within half an offset above that
	 * multiple. For example, with round 100 and offset 50, 520 gives 500 and then 450, while 540
	 * gives 500.
	 */
	public float snapDown(float value, Style style)
	{
		float result;

		if (style.hasBase() && style.getBase() < value)
			result = style.getBase();
		else
		{
			float intervalSize = style.getRound();
			float intervalOffset = style.getOffset();
			float baseValue = intervalSize * (float) Math.floor(value / intervalSize); // Lower base value

			if ((value - baseValue) * 2f < intervalOffset)
				baseValue -= intervalOffset;

			result = baseValue;
		}

		return result;
	}

	/**
	 * Truncation plus 1 moves to the next multiple above, even from an exact multiple. For
	 * example, with round 100 and offset 50, 880 gives 900, and since 20*2 < 50 it becomes 950; a
	 * clear-top style keeps the value unchanged.
	 */
	public float snapUp(float value, Style style)
	{
		float result;

		if (style.hasBase() && style.getBase() > value)
			result = style.getBase();
		else if (style.isClearTop())
			result = value;
		else
		{
			float intervalSize = style.getRound();
			float intervalOffset = style.getOffset();
			float baseValue = intervalSize * (int) (value / intervalSize + 1f); // Higher base value

			if ((baseValue - value) * 2f < intervalOffset)
				baseValue += intervalOffset;

			result = baseValue;
		}

		return result;
	}

	/**
	 * Maps viewport coordinates into plotRect with y flipped, so minY lands on the plot bottom.
	 * For example, with x from 0 to 10,000, plot left 40 and width 600, x 5,000 maps to 340.
	 */
	public Matrix createMatrix(ChartViewport viewport)
	{
		final Matrix matrix = new Matrix();

		matrix.postTranslate(-viewport.getMinX(), -viewport.getMinY());
		matrix.postScale(this.plotRect.width() / viewport.getWidth(), -this.plotRect.height() / viewport.getHeight()); // Y flipped
		matrix.postTranslate(this.plotRect.left, this.plotRect.bottom);

		return matrix;
	}

	/**
	 * The width is given and the height is derived: rounded vertical insets plus
	 * yLabelCount*(width - horizontal insets)/30 in integer math. For example, width 630, insets
	 * 61 and 5 labels give 2845/30 = 94 extra pixels.
	 */
	public void computeClipRect(int width, ChartAxes axes)
	{
		final double clipWidth = this.contentRect.left + this.contentRect.right;
		final double clipHeight = this.contentRect.top + this.contentRect.bottom;
		final int leftPadding = (int) (clipWidth + 0.5);
		final int topPadding = (int) (clipHeight + 0.5);
		final int clipMarginTop = axes.getYLabelCount() * (width - leftPadding) / 30;

		this.clipRect.set(0, 0, width, topPadding + clipMarginTop);
	}

	/**
	 * The left inset leaves room for y labels. The top inset adds half a y label height when
	 * withYMarginTop is set, so the top label fits. The bottom inset leaves room for x labels.
	 */
	public void computeContentRect(ChartAxes axes, boolean withYMarginTop)
	{
		this.contentRect.left = this.paddingStart + axes.getYLabelWidth() + this.paddingTop + this.labelInset;
		this.contentRect.right = axes.getXLabelWidth() > 0f ? axes.getXLabelWidth() / 4f + this.paddingStart : this.paddingStart;
		this.contentRect.top = this.paddingStart + (withYMarginTop ? axes.getYLabelHeight() / 2f : 0f);
		this.contentRect.bottom = axes.getXLabelHeight() > 0f ? this.paddingStart + this.paddingTop + axes.getXLabelHeight() : this.paddingStart;
	}

	public void computePlotRect()
	{
		this.plotRect.set(this.clipRect.left + this.contentRect.left, this.clipRect.top + this.contentRect.top,
				this.clipRect.right - this.contentRect.right, this.clipRect.bottom - this.contentRect.bottom);
	}

	public ChartLayout(float paddingStart, float paddingTop, float labelInset)
	{
		this.paddingStart = paddingStart;
		this.paddingTop = paddingTop;
		this.labelInset = labelInset;
		this.clipRect = new Rect();
		this.contentRect = new RectF();
		this.plotRect = new RectF();
	}
}
