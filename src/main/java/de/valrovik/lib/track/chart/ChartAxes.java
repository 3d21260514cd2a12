/*
 * Draws a chart's grid lines and tick labels in pixel space, given a matrix that maps profile
 * coordinates. update takes a viewport and step sizes, derives the tick counts, builds distance
 * labels for x and meter labels for y, and measures them. ChartLayout reads those sizes to place
 * the plot. draw then emits vertical and horizontal grid lines and the labels, skipping the label
 * at the origin. One scratch array holds the points for all grid lines.
 */
package de.valrovik.lib.track.chart;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import de.valrovik.lib.ui.DistanceFormatter;

import java.util.Locale;

/**
 * Axes and grid lines of a chart.
 */
public class ChartAxes
{
	private final Paint gridPaint;
	private final Paint xLabelPaint;
	private final Paint yLabelPaint;
	private final Locale locale;
	/**
	 * labelMargin is the gap between the axis and its labels; tickOffset is how far horizontal
	 * grid lines reach left of the plot.
	 */
	private final float labelMargin;
	private final float tickOffset;
	private ChartViewport viewport;
	private AxisLabels xLabels;
	private AxisLabels yLabels;
	private float xSpacing; // Distance between the ticks of
	private float ySpacing; // the x and y axis.
	private int xCount; // Number of the ticks on the x and
	private int yCount; // y axis.
	private float[] linePoints; // Temporary used line coordinates
	/**
	 * The grid is drawn for every column from 0, while labels start at column and advance by
	 * columnStep.
	 */
	private void drawXLabels(Canvas canvas, Matrix matrix, int column, int columnStep, int columnCount)
	{
		drawXGrid(canvas, matrix, 0, columnCount);

		// Places the baseline so the label's top sits labelMargin below the x axis, subtracting
		// the descent because text is drawn at its baseline.
		final float yOffset = this.labelMargin + this.xLabels.getHeight() - this.xLabels.getBottom();

		for (; column < columnCount; column += columnStep)
		{
			this.linePoints[0] = this.viewport.getMinX() + column * this.xSpacing;
			this.linePoints[1] = this.viewport.getMinY(); // In profile coordinate space
			matrix.mapPoints(this.linePoints, 0, this.linePoints, 0, 1);

			String text = this.xLabels.getLabel(column);

			canvas.drawText(text, this.linePoints[0], (this.linePoints[1] + yOffset), this.xLabelPaint);
		}
	}

	/**
	 * Each line takes four floats (x0, y0, x1, y1) in profile space and spans the viewport
	 * vertically. mapPoints transforms 2*count points in place before drawing.
	 */
	private void drawXGrid(Canvas canvas, Matrix matrix, int start, int end)
	{
		if (end <= start)
			return;

		int count = end - start;

		for (int column = 0; column < count; column++)
		{
			this.linePoints[4 * column + 0] = this.viewport.getMinX() + (column + start) * this.xSpacing;
			this.linePoints[4 * column + 1] = this.viewport.getMinY(); // In profile coordinate space
			this.linePoints[4 * column + 2] = this.viewport.getMinX() + (column + start) * this.xSpacing;
			this.linePoints[4 * column + 3] = this.viewport.getMaxY();
		}

		matrix.mapPoints(this.linePoints, 0, this.linePoints, 0, 2 * count);
		canvas.drawLines(this.linePoints, 0, 4 * count, this.gridPaint);
	}

	/**
	 * Labels are right-aligned at labelMargin plus the widest label width, so they end in one
	 * column left of the plot.
	 */
	private void drawYLabels(Canvas canvas, Matrix matrix, int row, int rowStep, int rowCount)
	{
		drawYGrid(canvas, matrix, 0, rowCount);

		final float xOffset = this.labelMargin + this.yLabels.getWidth();
		// Half the label height is added to the baseline so the text is roughly centred on its
		// grid line.
		final float yOffset = this.yLabels.getHeight() / 2f;

		for (; row < rowCount; row += rowStep)
		{
			this.linePoints[0] = 0f;
			this.linePoints[1] = this.viewport.getMinY() + row * this.ySpacing; // In profile coordinate space
			matrix.mapPoints(this.linePoints, 0, this.linePoints, 0, 1);

			String text = this.yLabels.getLabel(row);

			canvas.drawText(text, xOffset, (this.linePoints[1] + yOffset), this.yLabelPaint);
		}
	}

	/**
	 * Same layout as drawXGrid but horizontal, spanning the viewport width.
	 */
	private void drawYGrid(Canvas canvas, Matrix matrix, int start, int end)
	{
		if (end <= start)
			return;

		int count = end - start;

		for (int row = 0; row < count; row++)
		{
			this.linePoints[4 * row + 0] = this.viewport.getMinX();
			this.linePoints[4 * row + 1] = this.viewport.getMinY() + (row + start) * this.ySpacing; // In profile coordinate space
			this.linePoints[4 * row + 2] = this.viewport.getMaxX();
			this.linePoints[4 * row + 3] = this.viewport.getMinY() + (row + start) * this.ySpacing;
		}

		matrix.mapPoints(this.linePoints, 0, this.linePoints, 0, 2 * count);

		// After mapping, each line's start x is moved left by tickOffset so it sticks out past the
		// plot edge as a tick.
		for (int row = 0; row < count; row++)
			this.linePoints[4 * row + 0] -= this.tickOffset;

		canvas.drawLines(this.linePoints, 0, 4 * count, this.gridPaint);
	}

	/**
	 * A spacing of 0 or below disables the axis: no labels and a count of 0, so draw skips it.
	 */
	private void updateXLabels(float xSpacing)
	{
		if (xSpacing > 0f)
		{
			this.xSpacing = xSpacing;
			// Truncating division. For example, a width of 12,500 m with spacing 2,500 gives 5
			// steps, hence 6 labels including the one at minX.
			this.xCount = (int) (this.viewport.getWidth() / xSpacing);

			final float accuracy = this.xCount * xSpacing; // Value of the last label

			this.xLabels = new AxisLabels(this.locale, this.xLabelPaint, this.viewport.getMinX(), xSpacing)
			{
				@Override
				protected String formatLabel(float value, Locale locale)
				{
					return DistanceFormatter.formatDistanceWithAccuracy(value, accuracy, locale);
				}
			};
			this.xLabels.measure(this.xCount + 1);
		}
		else
		{
			this.xSpacing = 0f;
			this.xCount = 0;
			this.xLabels = null;
		}
	}

	private void updateYLabels(float ySpacing)
	{
		if (ySpacing > 0f)
		{
			this.ySpacing = ySpacing;
			this.yCount = (int) (this.viewport.getHeight() / ySpacing);

			this.yLabels = new AxisLabels(this.locale, this.yLabelPaint, this.viewport.getMinY(), ySpacing)
			{
				@Override
				protected String formatLabel(float value, Locale locale)
				{
					return DistanceFormatter.formatMeters(value, locale);
				}
			};
			this.yLabels.measure(this.yCount + 1);
		}
		else
		{
			this.ySpacing = 0f;
			this.yCount = 0;
			this.yLabels = null;
		}
	}

	public ChartAxes(int gridColor, float gridStrokeWidth, int labelColor, float labelSize, Locale locale, float labelMargin, float tickOffset)
	{
		this.gridPaint = new Paint();
		this.gridPaint.setColor(gridColor);
		this.gridPaint.setStyle(Paint.Style.STROKE);
		this.gridPaint.setAntiAlias(true);
		this.gridPaint.setStrokeWidth(gridStrokeWidth);
		this.xLabelPaint = new Paint();
		this.xLabelPaint.setColor(labelColor);
		this.xLabelPaint.setTextAlign(Paint.Align.CENTER);
		this.xLabelPaint.setAntiAlias(true);
		this.xLabelPaint.setSubpixelText(true);
		this.xLabelPaint.setTextSize(labelSize);
		// The y paint copies the x settings and only switches to right alignment.
		this.yLabelPaint = new Paint(this.xLabelPaint);
		this.yLabelPaint.setTextAlign(Paint.Align.RIGHT);
		this.locale = locale;
		this.labelMargin = labelMargin;
		this.tickOffset = tickOffset;
		this.viewport = null;
		this.xLabels = null;
		this.yLabels = null;
		this.xCount = 0;
		this.yCount = 0;
		this.linePoints = new float[0];
	}

	public float getXLabelHeight()
	{
		return this.xLabels == null ? 0f : this.xLabels.getHeight();
	}

	public float getYLabelHeight()
	{
		return this.yLabels == null ? 0f : this.yLabels.getHeight();
	}

	public float getXLabelWidth()
	{
		return this.xLabels == null ? 0f : this.xLabels.getWidth();
	}

	public float getYLabelWidth()
	{
		return this.yLabels == null ? 0f : this.yLabels.getWidth();
	}

	public int getXLabelCount()
	{
		return this.xCount + 1;
	}

	public int getYLabelCount()
	{
		return this.yCount + 1;
	}

	/**
	 * update must run before draw and before the label getters matter. The scratch array grows to
	 * four floats per line for the larger axis and is never shrunk.
	 */
	public void update(ChartViewport viewport, float xSpacing, float ySpacing)
	{
		this.viewport = viewport;
		updateXLabels(xSpacing);
		updateYLabels(ySpacing);

		int maxLineCount = 4 * Math.max(getXLabelCount(), getYLabelCount());

		if (this.linePoints.length < maxLineCount)
			this.linePoints = new float[maxLineCount];
	}

	/**
	 * Column 0 and row 0 are skipped for labels. Every x label is drawn, but only every second y
	 * label, starting at row 1.
	 */
	public void draw(Canvas canvas, Matrix matrix)
	{
		if (this.xCount > 0)
			drawXLabels(canvas, matrix, 1, 1, getXLabelCount());

		if (this.yCount > 0)
			drawYLabels(canvas, matrix, 1, 2, getYLabelCount());
	}
}
