/*
 * Holds one set of plot parameters: position with heading, the viewport rectangle, zoom, zoom
 * index and layer. copyFrom writes the values into this object's own position and viewport, so
 * PlotRenderer can keep one long-lived copy.
 */
package de.valrovik.lib.map;

import android.graphics.Rect;

import de.valrovik.domain.entity.pos.DirectedCoord;

public class PlotState {
    public DirectedCoord position;

    public final Rect viewport;

    public int zoom;
    public int zoomIndex;

    public int layer;

    /** Creates a new, empty `PlotState`. */
    public PlotState() {
        position = new DirectedCoord();
        viewport = new Rect();
    }

    /**
     * The scale argument is stored as zoomIndex. The viewport comes from origin and size: x=10,
     * y=0, width=100, height=50 gives Rect(10, 0, 110, 50).
     */
    public void update(
            final double latitude, 
            final double longitude,
            final double heading, 
            final int zoom,
            final int scale,
            final int layer,
            final int x, 
            final int y, 
            final int width, 
            final int height
    ) {
        position.set(latitude, longitude, heading);
        viewport.set(x, y, x + width, y + height);
        this.zoom = zoom;
        this.zoomIndex = scale;
        this.layer = layer;
    }

    public void copyFrom(PlotState other) {
        position.copyFrom(other.position);
        viewport.set(other.viewport);
        zoom = other.zoom;
        zoomIndex = other.zoomIndex;
        layer = other.layer;
    }
 }
