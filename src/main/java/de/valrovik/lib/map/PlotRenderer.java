/*
 * Connects the native plotter, a background PlotThread and the main thread. Setters forward each
 * change to the plotter and call advance, which asks for a frame only when the initialisation,
 * dataset and bitmap flags are all set and no update batch is open. PlotThread callbacks are
 * reposted through PlotHandler to the main looper, where results are copied into the bitmap,
 * stored in lastState and passed to observers. A pending zoom from jumpTo, setZoom or resize
 * causes results with a different zoom index to be dropped and plotted again.
 */
package de.valrovik.lib.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.AppPaths;
import de.valrovik.lib.GpsPosition;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.MapSettings;
import de.valrovik.lib.PositionManager;
import de.valrovik.lib.track.TrackMatcher;

import java.util.ArrayList;
import java.util.List;

/** Regelt Zugriff auf Plotter, und bietet Observer Interface an, z.B. für Bildschirm-Refresh. */
public class PlotRenderer implements PlotThread.PlotListener
{
    private static final Plotter plotter = JNIGlue.getInstance();
    private static final TrackMatcher trackOverlay = JNIGlue.getInstance();

    private final PlotThread plotThread;
    
    public interface PlotObserver
    {
        void onPlotChanged( PlotState state );
    }
    /**
     * Every add, remove and notify locks on this list itself.
     */
    private final List<PlotObserver> observers = new ArrayList<>();
    private ZoomController zoomController;
    /**
     * The zoom index returned by the last zoom-changing plotter call; it only matters while
     * zoomPending is true.
     */
    private int pendingZoom;
    private Bitmap bitmap;

    private final PlotHandler handler = new PlotHandler( this );
    private final PlotState lastState = new PlotState();
    private final ZoomModel zoomSource = new ZoomModel();

    /**
     * A bit set of the three flags below; frames are requested only when all three are set.
     */
    private int stateFlags = 0;
    private static final int INITIALISED   = 1<<0;
    private static final int DATASET_LOADED = 1<<1;
    private static final int BITMAP_LOADED = 1<<2;

    /**
     * Phase 1 means a batch is open; phase 2 means a batch is open and a frame request was held
     * back during it.
     */
    private int phase = 0; // 0 idle, 1 pending, 2 advancing
    
    /**
     * Cleared by resize, so getBitmap returns null until the next accepted result arrives.
     */
    private boolean hasBitmap = false;
    private boolean zoomPending = false;
        private boolean markersVisible = false;
        /**
         * -1 means no track is shown.
         */
        private long visibleTrackId = -1;

        private void setFlag( int flag )
        {
                stateFlags |= flag;
        }
        
        private void clearFlag( int flag )
        {
                stateFlags &= ~flag;
        }

        /**
         * True only when every bit in flags is set, not just one of them.
         */
        private boolean hasFlag( int flags )
        {
                return ( stateFlags & flags ) == flags;
        }
        
        /**
         * A second call returns at once. The bitmap is a square of the plotter's canvas size, and
         * no frame is requested until invalidate and resize have also set their flags. Must run
         * before setAutoZoom, which uses the zoomController created here.
         */
        public void start( Context ctx, PositionManager posManager )
        {
                if( hasFlag( INITIALISED ) )
                    return;

                if( !plotter.initPlotter
                        ( AppPaths.getDataDir(ctx).getAbsolutePath(),
                          Environment.getRootDirectory().getAbsolutePath()
                        )
                  )
                        throw new RuntimeException( "Plotter initialisation failed" );
                
                int plotCanvasSize = plotter.getPlotCanvasSize();
                bitmap = Bitmap.createBitmap( plotCanvasSize, plotCanvasSize, Bitmap.Config.RGB_565 );

                plotThread.start();
                
                zoomController = new ZoomController( zoomSource, posManager );

                setFlag( INITIALISED );
                
                advance();
        }

        public void jumpTo(DirectedCoord pos)
        {
                setPendingZoom(plotter.jumpTo(pos));
                advance();
        }
        
        public void setPosition(DirectedCoord pos)
        {
                plotter.setPlotPosition(pos);
                advance();
        }

        public void setJumpPosition(Coord pos)
        {
                plotter.setPlotJumpPosition(pos);
                advance();
        }

        public void setZoom(int zoom)
        {
                setPendingZoom(plotter.setPlotZoom(zoom));
                advance();
        }

        public void refresh()
        {
                advance();
        }

        /**
         * Batches changes: after beginUpdate, setPosition moves phase to 2, setZoom then changes
         * nothing, and endUpdate resets to 0 and calls advance once, so one frame covers both
         * changes.
         */
        public void beginUpdate()
        {
                if (phase == 0)
                        phase = 1; // pending
        }

        public void endUpdate()
        {
                boolean requested = phase == 2; // advancing
                phase = 0;
                if (requested)
                    advance();
        }

        // requests a frame when fully set up and idle, otherwise marks a pending update as requested
        private void advance() {
                boolean renderable = stateFlags == (INITIALISED|DATASET_LOADED|BITMAP_LOADED);
                // While phase is 2 neither branch runs, so further setters inside a batch are
                // absorbed.
                if (renderable && phase ==0) {
                        plotThread.requestFrame();
                } else if(phase == 1) {
                        phase = 2;
                }
        }

        private void setPendingZoom(int pendingZoom) {
                this.pendingZoom = pendingZoom;
                this.zoomPending = true;
        }
        
        /**
         * Runs on the main thread after a skipped frame and lets the plot thread produce the next
         * frame.
         */
        private void requestPlot() {
                plotThread.allowFrame();
        }

        /**
         * Runs on the main thread. While a zoom is pending, a result with a different zoom index
         * is thrown away and a new frame is requested; only a matching result clears the pending
         * flag.
         */
        private void onPlotResult(PlotResult result) {
                if (zoomPending) {
                        if (result.state.zoomIndex != this.pendingZoom) {
                                // result does not have the requested zoom yet: plot again
                            plotThread.requestFrame();
                                plotThread.allowFrame();
                                return;
                            } 
                        this.zoomPending = false;
                }
                 // Rewinds so the copy starts at the first byte, whatever position the buffer was
                 // left at.
                 result.pixels.rewind();
                 bitmap.copyPixelsFromBuffer(result.pixels);
                 this.hasBitmap = true;
                 plotThread.allowFrame();

                 // Observers receive the renderer's own copy of the state, not the PlotThread's
                 // reused result object.
                 lastState.copyFrom(result.state);
                 notifyObservers(lastState);
        }

        public void invalidate()
        {
                setFlag( DATASET_LOADED );
                advance();
        }

        // Neuerzeugen der Bitmap nach Ändern der View-Size
        public void resize(Rect bounds)
        {
                // The new canvas size yields a zoom index, and results are held back until one
                // matches it.
                setPendingZoom(plotter.resizePlotCanvas(bounds.width(), bounds.height()));
                hasBitmap = false;
                setFlag(BITMAP_LOADED);
                advance();
        }

        public Bitmap getBitmap()
        {
                return hasBitmap ? bitmap : null;
        }
        
        public boolean isMarkersVisible() {
            return markersVisible;
        }

        // dataflow handling ==============================================================

        public boolean release()
        {
                if (stateFlags == (INITIALISED|DATASET_LOADED|BITMAP_LOADED))
                {
                        plotter.releaseDataset();
                        clearFlag(DATASET_LOADED);
                        plotThread.requestFrame();
                } else {
                        clearFlag( DATASET_LOADED );
                        return true;
                }
                return false; // pending
        }

        public void addObserver( PlotObserver observer )
        {
                synchronized ( observers )
                {
                        observers.add( observer );
                }
        }

        public void removeObserver( PlotObserver observer )
        {
                synchronized ( observers )
                {
                        observers.remove( observer );
                }
        }

        public ZoomModel getZoomSource() {
                return zoomSource;
        }

        public void setAutoZoom( boolean enabled )
        {
            // zoomController exists only after start, so this must not be called before start.
            zoomController.setActive( enabled );
        }

        public void setDisplayOptions(boolean showMarkers, boolean showLabels, boolean useNightMode)
        {
                markersVisible = showMarkers;
                // The marker field flags passed to the plotter come from MapSettings.
                plotter.setPlotDisplayOptions( showMarkers, showLabels, MapSettings.getInstance().getFlags() );
                advance();
        }

        public void setGpsPosition( GpsPosition gpsPosition )
        {
            plotter.setPlotGPSPosition( gpsPosition );
            advance();
        }

        public void setHomePosition( Coord homePosition )
        {
            plotter.setPlotHomePosition( homePosition );
            advance();
        }
        
    public PlotRenderer()
    {
        // Only creates the thread; start starts it.
        plotThread = new PlotThread( this );
    }
    
        // plotter messages ===============================================================

        @Override
        public void onSkipped() {
            // Called on the plot thread and handed to the main looper as FRAME_RELEASE.
            handler.obtainMessage(PlotHandler.FRAME_RELEASE).sendToTarget();
        }

        @Override
        public void onResult(PlotResult result) {

            // The PlotResult posted here is the plot thread's single reused instance.
            handler.obtainMessage( PlotHandler.FRAME_RESULT, result ).sendToTarget();
        }

        private void notifyObservers( PlotState state )
        {
                synchronized ( observers )
                {
                    for (PlotObserver observer : observers) {
                            observer.onPlotChanged(state);
                    }
                }
        }

        /**
         * At most one track is visible: the previous one is hidden first, and selecting the
         * visible track again does nothing.
         */
        public void selectTrack( long trackId )
        {
            if ( visibleTrackId != trackId )
            {
                if ( visibleTrackId != -1 )
                    trackOverlay.setTrackVisible( visibleTrackId, false );

                trackOverlay.setTrackVisible( trackId, true );
                visibleTrackId = trackId;
                advance();
            }
        }

        public void clearTrack( long trackId )
        {
            // Ignores any track that is not the visible one.
            if ( trackId == visibleTrackId )
            {
                trackOverlay.setTrackVisible( trackId, false );
                visibleTrackId = -1;
                advance();
            }
        }

        /**
         * Bound to the main looper, so onPlotResult and requestPlot always run on the main thread.
         */
        private static class PlotHandler extends Handler
    {
        private static final int FRAME_RESULT = 2;
        private static final int FRAME_RELEASE = 3;

        PlotRenderer renderer;

        PlotHandler( PlotRenderer renderer )
        {
            super( Looper.getMainLooper() );
            this.renderer = renderer;
        }

        @Override
        public void handleMessage( Message msg )
        {
            if( msg.what == FRAME_RESULT )
            {
                renderer.onPlotResult((PlotResult)msg.obj);
            } else if (msg.what == FRAME_RELEASE) {
                renderer.requestPlot();
            }
        }
    }

}
