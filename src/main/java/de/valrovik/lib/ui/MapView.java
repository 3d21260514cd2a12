/*
 * Shows the map bitmap produced by the shared PlotRenderer and steers it from GPS fixes,
 * orientation, gestures and explicit jumps. Fixes and headings go into PositionManager, whose GPS
 * fix is passed to the renderer; while PositionManager is not navigating, the map position also
 * follows that fix. Gestures come back from MapGestureHandler through the ScrollListener methods:
 * the first scroll sets dirty and navigating, scrolls pan MapCamera and move the renderer, and
 * onStop commits the camera position as the manual position. The renderer reports each new plot
 * state through onPlotChanged, which updates the camera and schedules a redraw, and onDraw copies
 * the camera's screen bounds out of the bitmap. When several values change together, renderer
 * updates are bracketed by beginUpdate and endUpdate.
 */
package de.valrovik.lib.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.PositionManager;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.map.MapCamera;
import de.valrovik.lib.map.MapGestureHandler;
import de.valrovik.lib.map.PlotRenderer;
import de.valrovik.lib.map.PlotState;
import de.valrovik.lib.map.ScrollListener;
import de.valrovik.lib.map.ZoomModel;
import de.valrovik.lib.nmea.NmeaLocationTracker;
import de.valrovik.lib.orientation.OrientationSensors;

/**
 * The current map view.
 */
public class MapView
        extends View
        implements ZoomModel.ZoomListener, PlotRenderer.PlotObserver,
                   NmeaLocationTracker.FixListener, OrientationSensors.OrientationListener,
                   ScrollListener {

    /**
     * Receives the map position under a long press.
     */
    public interface OnPositionSelectedListener {
        /**
         * Callback for a selected map position.
         * @param coord the selected position
         * @param minimumDistance distance in pixels for the current zoom scale
         */
        void onPositionSelected(DirectedCoord coord, int minimumDistance);
    }

    /**
     * Shared renderer from AppHolders; state set on it is seen by every observer, not only this
     * view.
     */
    private final PlotRenderer mapController;
    private final PositionManager positionSource;
    private final NmeaLocationTracker gpsTracker;
    /**
     * Holds the pan and the screen bounds used to cut the visible part out of the renderer bitmap.
     */
    private final MapCamera projection;

    /**
     * Reused rectangles: drawingRect is filled in onSizeChanged, the others on each onDraw, so
     * drawing allocates no rectangles.
     */
    private final Rect drawingRect;
    private final Rect bitmapRect;
    private final Rect srcRect;
    private final Rect dstRect;
    /**
     * Position the map centres on; updateCompassBearing also reads its heading.
     */
    private final DirectedCoord targetCoord;

    private final Paint backgroundPaint;
    private final ZoomModel zoomSource;
    private final MapGestureHandler mapInteraction;
    /**
     * True from the first onScroll of a manual pan until consumeDirty clears it; canScroll reports
     * it.
     */
    private boolean dirty;

    private @Nullable CompassView compass;
    private @Nullable OnPositionSelectedListener positionListener;
    private @Nullable OrientationSensors sensors;

/* -------------------------------------------- Construction ---------------------------------------------------- */

    public MapView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(final Context context, final AttributeSet attrs,
                   final int defStyle) {
        super(context, attrs, defStyle);

        // The software layer is set only from Honeycomb up, where setLayerType exists.
        enableSoftwareLayer();

        // Renderer, position manager and GPS tracker come from the application-wide holder, so
        // they are shared beyond this view.
        final AppComponents appComponents = AppHolders.getAppHolder();

        mapController = appComponents.getPlotRenderer();

        positionSource = appComponents.getPositionManager();
        gpsTracker = appComponents.getGpsManager();

        projection = new MapCamera(getResources().getDisplayMetrics()
                                                 .density);

        drawingRect = new Rect();
        bitmapRect = new Rect();
        srcRect = new Rect();
        dstRect = new Rect();
        targetCoord = new DirectedCoord();
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);

        zoomSource = mapController.getZoomSource();

        // The gesture handler calls back into this view as its ScrollListener.
        mapInteraction = new MapGestureHandler(getContext(), this);
        dirty = false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableSoftwareLayer() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void updateCompassBearing() {

        if (compass != null) {
            // North-up 0 when markers are hidden, otherwise the heading of targetCoord.
            compass.setBearing(mapController.isMarkersVisible() ?
                    targetCoord.getHeading() : 0.0);
        }
    }

    /**
     * Clips the source rectangle to the bitmap and adjusts the destination rectangle accordingly.
     */
    private void clipBitmapRect() {
        // Example with a 1000x800 bitmap and a 200x200 drawing rect: a source of -20..180 on x
        // becomes 0..180 with destination 20..200; a source of 900..1100 becomes 900..1000 with
        // destination right edge 100.
        if (bitmapRect.contains(srcRect)) {
            // Common case
        } else if (!Rect.intersects(bitmapRect, srcRect)) {
            // A source wholly outside the bitmap leaves nothing to draw, and onDraw paints the
            // whole view with background.
            dstRect.setEmpty();
        } else {
            if (srcRect.left < 0) {
                // The destination start moves by the part of the source left of the bitmap,
                // keeping the 1:1 pixel mapping.
                dstRect.left -= srcRect.left;
                srcRect.left = 0;
            } else if (srcRect.right > bitmapRect.right) {
                srcRect.right = bitmapRect.right;
                // The clamped source width becomes the destination's right edge, measured from a
                // left edge of 0.
                dstRect.right = srcRect.width();
            }
            if (srcRect.top < 0) {
                dstRect.top -= srcRect.top;
                srcRect.top = 0;
            } else if (srcRect.bottom > bitmapRect.bottom) {
                srcRect.bottom = bitmapRect.bottom;
                dstRect.bottom = srcRect.height();
            }
        }
    }

/* -------------------------------------------- Interface: ScrollListener ------------------------------------- */
    @Override
    public boolean canScroll() {
        return dirty;
    }

    @Override
    public void onScroll(final float distanceX, final float distanceY) {
        // Only the first scroll of a pan switches the position manager to navigating, which stops
        // fixes and headings from recentring the map.
        if (!dirty) {
            dirty = true;
            positionSource.setNavigating(true);
        }
        projection.pan(distanceX, distanceY);
        // The renderer follows the camera live during the pan, and drawing is scheduled for the
        // next animation frame.
        mapController.setPosition(projection.getCameraPosition());
        ViewCompat.postInvalidateOnAnimation(this); }

/* -------------------------------------------- Interface: OrientationListener ------------------------------------ */

    /**
     * Callback for changed device orientation.
     * @param heading device heading
     * @param elevation second orientation value
     * @param roll third orientation value
     */
    @Override
    public void onOrientationChanged(final float heading, final float elevation, final float roll) {
        // Nothing happens unless the position manager reports the heading as taken.
        if (positionSource.onHeading(heading)) {
            // The GPS marker always moves; the map position and compass follow only while not
            // navigating.
            mapController.beginUpdate();
            mapController.setGpsPosition(positionSource.getGpsFix());
            if (!positionSource.isNavigating()) {
                targetCoord.copyFrom(positionSource.getGpsFix());
                mapController.setPosition(targetCoord);
                updateCompassBearing();
            }
            mapController.endUpdate();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Lets the gesture handler advance a running fling each time the view computes its scroll.
        mapInteraction.computeScroll();
    }

/* -------------------------------------------- Interface: FixListener ------------------------------------------ */
    /**
     * Callback for newly determined position.
     * @param location the received location information
     */
    @Override
    public void onFix(final Location location) {
        // Azimuth is used only when sensors are set and report an orientation.
        if (sensors != null && sensors.hasOrientation()) {
            positionSource.onLocationWithHeading(location, sensors.getAzimuth());
        } else {
            positionSource.onLocation(location);
        }
        // targetCoord takes the fix even while navigating, but it is sent as the map position only
        // outside navigation.
        targetCoord.copyFrom(positionSource.getGpsFix());
        mapController.beginUpdate();
        mapController.setGpsPosition(positionSource.getGpsFix());
        if (!positionSource.isNavigating()) {
            mapController.setPosition(targetCoord);
            updateCompassBearing();
        }
        mapController.endUpdate();
    }

    /**
     * Callback on stop of any ongoing motion.
     */
    @Override
    public void onStop() {
        // Acts only after a pan: the final camera position becomes the manual coordinate and the
        // renderer jumps there.
        if (consumeDirty()) {
            targetCoord.copyFrom(projection.getCameraPosition());
            positionSource.setManualCoord(targetCoord);
            mapController.jumpTo(targetCoord);
            invalidate();
        }
    }

    private boolean consumeDirty() {
        // Returns the previous flag, so callers act once per pan; clearing it ends the camera pan
        // and stops any fling.
        boolean wasDirty = dirty;
        if (wasDirty) {
            dirty = false;
            projection.endPan();
            mapInteraction.stopFling();
        }
        return wasDirty;
    }

/* -------------------------------------------- Interface: ZoomListener ------------------------------------------ */
    @Override
    public void onZoomCapabilitiesChanged(boolean canZoomIn, boolean canZoomOut) {
    }

    @Override
    public void onZoomChanged() {
        mapController.setZoom(zoomSource.getLevel());
        invalidate();
    }

/* -------------------------------------------- LongPress ------------------------------ */
    @Override
    public void onLongPress(float x, float y) {
        if (positionListener != null) {
            // Screen point is converted to a map coordinate through the camera; minimumDistance is
            // the current zoom scale expressed in pixels.
            DirectedCoord coord = projection.toMapCoord(x, y);
            int minimumDistance = projection.pixelsForDistance(zoomSource.getScale());
            positionListener.onPositionSelected(coord, minimumDistance);
        }
    }

/* -------------------------------------------- Component States -------------------------------------------------- */

    /**
     * @param trackId the track taken off the map
     */
    public void clearTrack(final long trackId) {
        mapController.clearTrack(trackId);
    }

/* -------------------------------------------- Jumps ------------------------------------------- */

    /**
     * Ends manual scrolling and returns to the current position.
     */
    public void recenter() {
        // Any pan in progress is ended first, then navigating is cleared so later fixes move the
        // map again.
        consumeDirty();
        positionSource.setNavigating(false);
        targetCoord.copyFrom(positionSource.getCurrentCoord());
        updateCompassBearing();
        mapController.jumpTo(targetCoord);
    }

    /**
     * Center the home position.
     */
    public void centerOnHome() {
        Coord home = positionSource.getHome();
        // With no home set, nothing changes.
        if (home != null) {
            targetCoord.copyFrom(new DirectedCoord(home, 0));
            updateCompassBearing();
            // Navigating keeps later fixes from pulling the map away from the centred position.
            positionSource.setNavigating(true);
            projection.centerOn(targetCoord);
            mapController.beginUpdate();
            mapController.setPosition(targetCoord);
            // The jump position is the camera position after centring, set in the same renderer
            // batch.
            mapController.setJumpPosition(projection.getCameraPosition());
            mapController.endUpdate();
        }
    }

    /**
     * Center the stored position.
     */
    public void centerOnStored() {
        // Same sequence as centerOnHome, for the stored position.
        targetCoord.copyFrom(positionSource.getStore());
        updateCompassBearing();
        positionSource.setNavigating(true);
        projection.centerOn(targetCoord);
        mapController.beginUpdate();
        mapController.setPosition(targetCoord);
        mapController.setJumpPosition(projection.getCameraPosition());
        mapController.endUpdate();
    }

    /**
     * Jump to the current position.
     */
    public void centerOnCurrent() {
        // Navigating is left as it is here, unlike in recenter.
        targetCoord.copyFrom(positionSource.getCurrentCoord());
        updateCompassBearing();
        mapController.beginUpdate();
        mapController.setGpsPosition(positionSource.getGpsFix());
        mapController.jumpTo(targetCoord);
        mapController.endUpdate();
    }

/* -------------------------------------------- View Overrides ------------------------------------------------------ */

/* -------------------------------------------- onVisibleChanged ---------------------------------------------------- */

    /**
     * Takes care of (un-)registering for receiving location and zoom updates.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Listeners are registered only while visible, so a hidden map gets no fixes or zoom
        // changes; both this view and the gesture handler listen for zoom.
        if (visibility == View.VISIBLE) {
            gpsTracker.addListener(this);
            zoomSource.addListener(mapInteraction);
            zoomSource.addListener(this);
        } else {
            gpsTracker.removeListener(this);
            zoomSource.removeListener(mapInteraction);
            zoomSource.removeListener(this);
        }
        super.onVisibilityChanged(changedView, visibility);
    }

/* -------------------------------------------- onAttachedToWindow ------------------------------------------------ */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Added on attach and removed on detach, where every listener is also dropped whatever the
        // last visibility was.
        mapController.addObserver(this);
    }

/* -------------------------------------------- onDetachedFromWindow ---------------------------------------------- */
    @Override
    protected void onDetachedFromWindow() {
        mapController.removeObserver(this);
        gpsTracker.removeListener(this);
        zoomSource.removeListener(mapInteraction);
        zoomSource.removeListener(this);
        super.onDetachedFromWindow();
    }

/* -------------------------------------------- onSizeChanged - Initialization/Resize ----------------------------------------------------------------- */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // Only a real size change resets the zoom base to the view height and resizes the
        // renderer.
        if (newWidth != oldWidth || newHeight != oldHeight) {
            getDrawingRect(drawingRect);
            zoomSource.setZoomBase(drawingRect.height());
            mapController.resize(drawingRect);
        }
    }

/* -------------------------------------------- onDraw ------------------------------------------------------------ */

    /**
     * @param canvas the canvas on which the map bitmap and background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn in the layout editor.
        if (isInEditMode()) {
            return;
        }
        super.onDraw(canvas);
        Bitmap bitmap = mapController.getBitmap();
        // Until the renderer has a bitmap the view shows plain white.
        if (bitmap == null) {
            canvas.drawRect(drawingRect, backgroundPaint);
        } else {
            bitmapRect.set(0,0, bitmap.getWidth(), bitmap.getHeight());
            srcRect.set(projection.getScreenBounds());
            dstRect.set(drawingRect);
            clipBitmapRect();
            // When the bitmap does not cover the whole view, the uncovered area is painted white
            // first by clipping out dstRect.
            if (!dstRect.equals(drawingRect)) {
                canvas.save();
                canvas.clipRect(dstRect, Region.Op.DIFFERENCE);
                canvas.drawRect(drawingRect, backgroundPaint);
                canvas.restore();
            }
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouchEvent(MotionEvent event) {
        // Gestures go to the handler first; the base view handles only what the handler leaves.
        return mapInteraction.onTouchEvent(event) || super.onTouchEvent(event);
    }

/* -------------------------------------------- PlotRenderer.PlotObserver ------------------------------------------- */
    @Override
    public void onPlotChanged(PlotState plotState) {
        // The camera takes the new plot state together with the bitmap width.
        targetCoord.copyFrom(plotState.position);
        projection.applyState(plotState, mapController.getBitmap().getWidth());
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setCompass(CompassView compass) {
        this.compass = compass;
        updateCompassBearing();
    }

    public void setOnPositionSelectedListener(OnPositionSelectedListener listener) {
        positionListener = listener;
    }

    public void setSensors(OrientationSensors sensors) {
        // The previous sensors stop notifying this view before the new ones are registered; the
        // argument must not be null, since addListener is called on it.
        if (this.sensors != null) {
            this.sensors.removeListener(this);
        }
        this.sensors = sensors;
        sensors.addListener(this);
    }

    public void refresh() {
        mapController.refresh();
    }

    public void showHome() {
        Coord home = positionSource.getHome();
        if (home != null) {
            mapController.setHomePosition(home);
            mapController.refresh();
        }
    }

    public void showPosition(long legPosition, DirectedCoord coord, int zoomLevel) {
        targetCoord.copyFrom(coord);
        updateCompassBearing();
        positionSource.setNavigating(true);
        projection.centerOn(coord);
        // The level is set on the zoom model and read back for the renderer, so both use the same
        // value.
        zoomSource.setLevel(zoomLevel);
        mapController.beginUpdate();
        mapController.setPosition(coord);
        mapController.setZoom(zoomSource.getLevel());
        mapController.selectTrack(legPosition);
        mapController.endUpdate();
    }
}
