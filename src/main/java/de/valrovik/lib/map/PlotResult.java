/*
 * Holds one frame from Plotter.plotMap: its plot state and pixel buffer. The stale flag tells
 * PlotThread whether to report the frame as a result or as a skip; set clears it and invalidate
 * raises it.
 */
package de.valrovik.lib.map;

import java.nio.ByteBuffer;

public class PlotResult {

    public PlotState state;
    public ByteBuffer pixels;
    public boolean stale;
    
    public PlotResult() {
        state = new PlotState();
        pixels = null;
        stale = false;
    }
    public void invalidate() {
        this.stale = true;
    }
    
    public void set(double lat, double lon, double heading, int radius, 
                    int res, int layer, int x, int y, int width, int height, 
                    ByteBuffer pixels) {
        state.update(lat, lon, heading, radius, res, layer, x, y, width, height);
        this.pixels = pixels;
        this.stale = false;
    }

}
