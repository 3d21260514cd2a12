/*
 * The native plotting calls, reached through JNIGlue, that set position, GPS, home and display
 * options, resize the canvas and plot frames into a PlotResult. The zoom, jump and resize calls
 * return the zoom index that results should reach.
 */
package de.valrovik.lib.map;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;

public interface Plotter
{
    public boolean initPlotter( String ap_path, String rd_path );

    public int getPlotCanvasSize();
    public int resizePlotCanvas( int width, int height );

    public boolean plotMap(PlotResult result_out);

    public void setPlotPosition( DirectedCoord position );
    public void setPlotDisplayOptions( boolean showMarkers, boolean showLabels, boolean[] markerFields );
    public void setPlotGPSPosition( Coord position );
    public void setPlotJumpPosition( Coord position );
    public void setPlotHomePosition( Coord position );

    /** Zoom in/out
     * @return Resultierendes Zoom-Level */
    public int setPlotZoom( int newScaleIndex );
    public int jumpTo( DirectedCoord position );

    public void releaseDataset();
}
