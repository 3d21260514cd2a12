/*
 * Draws an elevation chart of an ElevationProfile, with distance along x and elevation along y
 * over a translucent fill, or a cross when no profile is set. Every setter stores its state and
 * then calls refreshBounds, updateViewport and refreshActiveSeries in that order before
 * invalidating. So the y range and grid are set first, the x window second, and the cursor is then
 * reset or pinned against the final x window. Each profile gets two cursors that walk it forwards
 * or backwards; the backward flag picks the active one, whose segments drawLayer feeds into a
 * Renderer. In range mode a vertical line marks the pinned position, and with showRange and a
 * positive scale the x window zooms around it.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import de.valrovik.domain.entity.track.ElevationProfile;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.ThemeUtils;
import de.valrovik.lib.track.chart.AscendingProfileCursor;
import de.valrovik.lib.track.chart.ChartAxes;
import de.valrovik.lib.track.chart.ChartLayout;
import de.valrovik.lib.track.chart.ChartViewport;
import de.valrovik.lib.track.chart.DescendingProfileCursor;
import de.valrovik.lib.track.chart.ProfileCursor;
import de.valrovik.lib.track.chart.RendererFactory;
import de.valrovik.lib.track.chart.Renderer;
import de.valrovik.lib.track.chart.Style;

/**
 * View drawing the elevation profile of a track.
 */
public class ElevationProfileView extends View {

    private final Resources resources;
    /**
     * Chooses backwardSeries over forwardSeries; reset to false only when the profile is cleared.
     */
    private boolean backward;
    /**
     * Set by setRangeMode or setTrackNoMatch; it makes the cursor pinTo instead of resetTo and
     * enables the range line.
     */
    private boolean rangeActive;
    /**
     * Zooms the x window around the marked position only together with rangeActive and a positive
     * scale.
     */
    private boolean showRange;

    private final Paint linePaint;
    private final Paint fillPaint;
    /**
     * Distance subtracted from the profile's total distance to get the marked x position; see
     * relativePosition.
     */
    private double offset;
    /**
     * Profile distance per plot pixel; 0 keeps the full-profile x range.
     */
    private double scale;
    private ElevationProfile profile;

    private final ChartLayout bounds;
    private final ChartViewport viewport;
    private final ChartAxes grid;
    /**
     * Line style built from the elevation span in refreshBounds; null without a profile.
     */
    private Style gridSpec;
    private ProfileCursor forwardSeries;
    private ProfileCursor backwardSeries;
    /**
     * Either forwardSeries or backwardSeries, or null without a profile; onDraw only reaches
     * drawProfile when a profile, and so a cursor, is set.
     */
    private ProfileCursor activeSeries;

    /** Colour of the profile line. */
    private final int routeColor;

    public ElevationProfileView(final Context context,
                                final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ElevationProfileView(final Context context,
                                final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);

        //region <styled-resources>
        // Resource retrieval

        final int areaColor = ThemeUtils.readStyledColor(context, attrs, defStyle,
                android.R.attr.colorBackground, Color.WHITE);
        final int lineColor = ThemeUtils.readStyledColor(context, attrs, defStyle,
                android.R.attr.colorForeground, Color.BLACK);
        routeColor = Color.RED;

        resources = context.getResources();
        final float defaultDpi = resources.getDisplayMetrics().density;
        // scaledDpi follows the user's font scale and is used only for the axis label size;
        // defaultDpi scales line widths and insets.
        final float scaledDpi =
                resources.getDisplayMetrics().scaledDensity;
        bounds = new ChartLayout(4.f * defaultDpi, 3.f * defaultDpi, 0);
        viewport = new ChartViewport();

        // Axes representation.
        grid = new ChartAxes(0xff888888, 1.0f * defaultDpi, lineColor,
                14.0f * scaledDpi, FormatUtils.getLocale(resources),
                bounds.getPaddingStart(), bounds.getLabelInset());
        //endregion

        fillPaint = new Paint();
        // The fill uses the background colour at alpha 0xa0, so whatever lies behind the view
        // shows through.
        fillPaint.setARGB(0xa0, Color.red(areaColor), Color.green(areaColor),
                                Color.blue(areaColor));
        fillPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2.0f * defaultDpi);

        showRange = false;
        rangeActive = false;
        backward = false;
        offset = 0;
        scale = 0.0d;
    }

    /**
     * @return the position relative to the offset, or 0 without a profile
     */
    private float relativePosition() {
        // Example: a total distance of 5000 and an offset of 1200 give 3800; setTrackNoMatch sets
        // the offset to the total, which gives 0.
        return profile == null ?
                0.0f : (float) (profile.getTotalDistance() - offset);
    }

    private void drawRangeLine(final Canvas canvas,
                               final Matrix screenPos, final float xCoord,
                               final ChartViewport viewport) {
        // Draws nothing outside range mode, even if the cursor is pinned; the two points span the
        // viewport's y range at xCoord in chart units and are mapped to pixels before drawing.
        if (rangeActive) {
            final float[] xy = {xCoord, viewport.getMinY(),
                                xCoord, viewport.getMaxY()};
            screenPos.mapPoints(xy);
            canvas.drawLines(xy, linePaint);
        }
    }

    private void drawProfile(final Canvas canvas) {
        // The matrix maps chart units (distance, elevation) to pixels; the grid is drawn first,
        // then the profile line over it, then the range line on top.
        final Matrix matrix = bounds.createMatrix(viewport);
        grid.draw(canvas, matrix);
        drawLayer(canvas, matrix, gridSpec);
        if (activeSeries.isPinned()) {
            drawRangeLine(canvas, matrix, activeSeries.getPinnedValue(), viewport);
        }
    }

    private void drawLayer(final Canvas canvas, final Matrix matrix, final Style style) {

        final Renderer renderer = RendererFactory.create(style, matrix,
                bounds.getPlotRect(), resources);
        // Points are added in cursor order, and the continuous flag is passed through unchanged so
        // the renderer decides whether each point joins the previous one.
        activeSeries.emitSegments(new ProfileCursor.ProfileSegmentSink() {
            @Override
            public void accept(final float xPos, final float yPos,
                                     final boolean continuous) {
                renderer.addPoint(xPos, yPos, continuous);
            }
        });
        // Rendering happens only after all segments are collected.
        renderer.draw(canvas);
    }

    private Style buildGridSpec(final float minElevation, final float maxElevation) {
        final int[] elevationBuckets = { 5, 10, 25, 50 };
        final float totalElevation = maxElevation - minElevation;
        // The int cast applies to the chosen bucket value before the division by 5. Example: a
        // span of 3 is not above 5, so the step is 5 / 5 = 1; larger spans are first rounded by
        // FormatUtils.roundToBucket over the buckets.
        final int elevationLabelStep = (int) (totalElevation > elevationBuckets[0] ?
                FormatUtils.roundToBucket(totalElevation, elevationBuckets) : elevationBuckets[0]) / 5;

        final Style.Builder styleBuilder = new Style.Builder();
        styleBuilder.setColor(Color.red(routeColor), Color.green(routeColor),
                Color.blue(routeColor));
        styleBuilder.setWidth(3);
        styleBuilder.setBorderColor(0, 0, 0);
        styleBuilder.setSecondaryWidth(1);
        styleBuilder.setRound(elevationLabelStep);
        // The offset is at least 1 even when the step comes out as 0.
        styleBuilder.setOffset(Math.max(1, elevationLabelStep));
        return styleBuilder.build();
    }

    private void refreshActiveSeries() {
        if (activeSeries != null) {
            // In range mode the cursor is pinned at the marked position within the current x
            // window; otherwise it is reset to the window alone.
            if (rangeActive) {
                activeSeries.pinTo(viewport.getMinX(),
                                   viewport.getMaxX(), relativePosition());
            } else {
                activeSeries.resetTo(viewport.getMinX(), viewport.getMaxX());
            }
        }
    }

    private void refreshBounds() {
        if (profile == null) {
            gridSpec = null;
            viewport.set(0, 0, 0, 0);
        } else {
            final float minElevation = profile.getMinElevation();
            final float maxElevation = profile.getMaxElevation();

            gridSpec = buildGridSpec(minElevation, maxElevation);
            // The elevation range is widened outward to the style's rounding, so the y axis starts
            // and ends on snapped values.
            final float snapMin = bounds.snapDown(minElevation, gridSpec);
            final float snapMax = bounds.snapUp(maxElevation, gridSpec);
            // Bounds made of source values (zero based, unscaled)
            viewport.set(0.f, profile.getTotalDistance(), snapMin, snapMax);
            // y grid lines every quarter of the viewport height, giving four intervals.
            grid.update(viewport, 0.0f, viewport.getHeight() / 4.0f);
            // The content rect follows from the axes, then the plot rect from it; onSizeChanged
            // recomputes only the plot rect.
            bounds.computeContentRect(grid, false);
            bounds.computePlotRect();
        }
    }

    private void updateViewport() {
        // The zoomed window needs all three conditions; otherwise the x range is the full
        // distance, or stays unchanged when no profile is set.
        if (rangeActive && showRange && scale > 0.0d) {
            final float position = relativePosition();
            // Window width is the plot width in pixels times distance per pixel. Example: 500 px
            // at scale 2 gives 1000, and a position of 3000 gives the window 2800 to 3800, putting
            // the mark one fifth from the left edge.
            final float distanceRange =
                    (float) (bounds.getPlotRect().width() * scale);
            final float rangeStart = position - distanceRange / 5.0f;
            viewport.setXRange(rangeStart, rangeStart + distanceRange);
        } else if (profile != null) {
            viewport.setXRange(0.0f, profile.getTotalDistance());
        }
    }
    /**
     * Configure view for track match.
     * @param trackBackward selects the series that is shown
     * @param multipleMatches not used by this view
     * @param length offset of the marked position
     */
    public void setRangeMode(final boolean trackBackward,
                             final boolean multipleMatches,
                             final double length) {
        // multipleMatches is ignored; the series switch happens even without a profile, and
        // activeSeries stays null then.
        backward = trackBackward;
        activeSeries = backward ? backwardSeries : forwardSeries;
        offset = length;
        rangeActive = true;
        updateViewport();
        refreshActiveSeries();
        invalidate();
    }

    @Override
    public boolean isClickable() { return false; }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The clip rect holds the drawing rect stored in onSizeChanged.
        final Rect screenRect = bounds.getClipRect();
        canvas.drawRect(screenRect, fillPaint);
        if (profile == null) {
            // fall-back to a cross
            canvas.drawLine(screenRect.left, screenRect.top, screenRect.right,
                    screenRect.bottom, linePaint);
            canvas.drawLine(screenRect.left, screenRect.bottom, screenRect.right,
                    screenRect.top, linePaint);
        } else {
            drawProfile(canvas);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The view's drawing rect becomes the layout's clip rect before the plot rect is
        // recomputed from it.
        getDrawingRect(bounds.getClipRect());
        bounds.computePlotRect();

    }

    public void setElevationProfile(final ElevationProfile profile) {
        this.profile = profile;
        // Clearing the profile also leaves range mode and drops the direction and offset, so the
        // next profile starts with the full x range.
        if (profile == null) {
            rangeActive = false;
            backward = false;
            offset = 0.0;
            forwardSeries = null;
            backwardSeries = null;
            activeSeries = null;
        } else {
            // Each profile gets new cursors; the current backward flag chooses between them.
            forwardSeries = new AscendingProfileCursor(profile);
            backwardSeries = new DescendingProfileCursor(profile);
            activeSeries = backward ? backwardSeries : forwardSeries;
        }
        // Order matters: refreshBounds sets the full viewport, updateViewport may narrow x, and
        // refreshActiveSeries reads the final x range.
        refreshBounds();
        updateViewport();
        refreshActiveSeries();
        invalidate();
    }

    public void setScale(final double distance) {
        scale = distance;
        updateViewport();
        refreshActiveSeries();
        invalidate();
    }

    public void setShowRange(final boolean show) {
        showRange = show;
        updateViewport();
        refreshActiveSeries();
        invalidate();
    }

    public void setTrackNoMatch(final boolean trackBackward) {
        backward = trackBackward;
        activeSeries = backward ? backwardSeries : forwardSeries;
        // Range mode is entered only here when not already active, so an offset set by
        // setRangeMode is kept; an offset equal to the total distance puts the mark at x 0.
        if (!rangeActive && profile != null) {
            offset = profile.getTotalDistance();
            rangeActive = true;
        }
        updateViewport();
        refreshActiveSeries();
        invalidate();
    }
}
