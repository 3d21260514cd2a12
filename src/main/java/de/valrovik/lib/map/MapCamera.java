package de.valrovik.lib.map;

import android.graphics.PointF;
import android.graphics.Rect;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.Transform2D;

/**
 * Maps between map coordinates and screen pixels for the last plot state, plus any pan offset.
 */
public class MapCamera {

    private static float pixelsPerMm = 6.2992125f;
    private static float baseScale = 5f;


    private final DirectedCoord origin;
    private final DirectedCoord cameraPosition;
    private final DirectedCoord projected;

    // built from origin, scale and heading of the last plot state
    private final Transform2D mapTransform;
    // inverse of mapTransform
    private final Transform2D screenTransform;
    // screenTransform shifted by the screen bounds and half the marker size
    private final Transform2D overlayTransform;

    // viewport of the last plot state
    private final Rect mapBounds;
    // adjusted map bounds including pan offset
    private final Rect screenBounds;
    
    private final PointF panOffset;
    private final float pixelSize;

    private int markerSize = 1;
    private boolean panning = false;

    public MapCamera(float screenDensity) {
        origin = new DirectedCoord();
        cameraPosition = new DirectedCoord();
        projected = new DirectedCoord();

        mapTransform = new Transform2D();
        screenTransform = new Transform2D();
        overlayTransform = new Transform2D();
        mapBounds = new Rect();
        screenBounds = new Rect();
        panOffset = new PointF(0f, 0f);

        // For example, density 2 gives 2 × 6.2992125 × 5 ≈ 63.0.
        pixelSize = screenDensity * pixelsPerMm * baseScale;
    }

    // geometry update ================================================
    private void updateTransforms() {
        screenBounds.set(mapBounds);
        // The pan is rounded to whole pixels. For example, (3.6, -2.4) shifts the bounds by (4,
        // -2).
        screenBounds.offset(Math.round(panOffset.x), Math.round(panOffset.y));

        cameraPosition.copyFrom(origin);
        screenTransform.mapPoint(cameraPosition, panOffset);

        overlayTransform.reset();
        // Integer division: a marker size of 5 shifts by 2.
        overlayTransform.translate(
                screenBounds.left - markerSize / 2, 
                screenBounds.top - markerSize / 2
        );
        overlayTransform.concat(screenTransform);
    }

    /**
     * Returns the shared projected instance, which the next call overwrites.
     */
    public DirectedCoord toMapCoord(float sx, float sy) {
        projected.copyFrom(origin);
        overlayTransform.mapXY(projected, sx, sy);
        return projected;
    }

    /** Current screen bounds including pan offset<br>
     * so, the bounds can be different from screen size */
    public Rect getScreenBounds() {
        return screenBounds;
    }

    /** Plot position shifted by the current pan offset */
    public DirectedCoord getCameraPosition() {
        return cameraPosition;
    }

    public int pixelsForDistance(double md) {
        // Larger md gives fewer pixels. For example, pixelSize 63 with md 2 gives 31.5, rounded to
        // 32.
        return (int) Math.round((pixelSize) / md);
    }
    
    // scrolling ==================================================

    public void pan(float dx, float dy) {
        // While panning, applyState keeps the pan offset instead of resetting it, until endPan.
        panning = true;
        panOffset.offset(dx, dy);
        updateTransforms();
    }

    // plotter handoff ================================================

    public void applyState(PlotState state, int markerSize) {
        this.markerSize = markerSize;

        origin.copyFrom(state.position);
        mapBounds.set(state.viewport);

        double jumpScaleMpp = MapScale.pixelsToMapUnits(state.zoom, state.viewport.height());

        double scaleW = origin.cosLatitude() * jumpScaleMpp;
        // The y scale is negated, so map y and screen y run in opposite directions. The x scale is
        // narrowed by cos(latitude).
        double scaleH = -jumpScaleMpp;
        double rotate = -origin.getHeading();

        mapTransform.reset();
        mapTransform.translateTo(origin);
        mapTransform.scale(scaleW, scaleH);
        mapTransform.rotate(rotate);

        // Must be rebuilt before the panning branch, because updateTransforms reads it.
        screenTransform.set(mapTransform);
        screenTransform.invert();
        
        if (panning) {
            // keep the camera position under the pan offset
            mapTransform.mapCoord(panOffset, cameraPosition);
        } else {
            // reset pan offset to re-center on current position
            panOffset.set(0f, 0f);
        }
        updateTransforms();
    }
    
    public void centerOn(DirectedCoord target) {
        // Does not set panning, so the next applyState resets this offset unless a pan is active.
        mapTransform.mapCoord(panOffset, target);
        updateTransforms();
    }

    public void endPan() {
        panning = false;
    }
}
