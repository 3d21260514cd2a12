/*
 * Turns raw sensor events into smoothed azimuth, pitch and roll and sends them to listeners, with
 * callbacks throttled to one per 900 ms. acquire and release count users. The first acquire
 * registers the sensors of the first supported source, and the last release unregisters them. Each
 * event goes to the active source, which reports whether it produced new angles. The three
 * smoothers are then reset on the first reading after registration and updated on later ones. Each
 * acquire should be paired with one release.
 */
package de.valrovik.lib.orientation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import de.valrovik.lib.orientation2.AccMagOrientation;
import de.valrovik.lib.orientation2.GravityMagOrientation;
import de.valrovik.lib.orientation2.RotationVectorOrientation;

import java.util.HashSet;
import java.util.Set;

public class OrientationSensors implements SensorEventListener {

    // all possible orientation sources
    private final OrientationSource[] sources = new OrientationSource[]{new RotationVectorOrientation(),
            new GravityMagOrientation(),
            new AccMagOrientation()};

    private final SensorManager sensorManager;
    /**
     * Because this is a set, adding the same listener twice keeps one entry, and the order in
     * which listeners are called is unspecified.
     */
    private final Set<OrientationListener> listeners;
    private final Display display;
    private final AngleSmoother azimuthFilter;
    private final AngleSmoother pitchFilter;
    private final AngleSmoother rollFilter;

    /**
     * refCount counts acquire calls not yet matched by release. activeSource receives the events,
     * and lastSource is set only on a successful reading, which marks that an orientation exists.
     */
    private int refCount;
    private OrientationSource activeSource;
    private OrientationSource lastSource;

    private long nextNotifyTime;
    private boolean firstEvent;

    @SuppressLint("UseSparseArrays")
    public OrientationSensors(final Context context) {
        listeners = new HashSet<>();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        azimuthFilter = new AngleSmoother();
        pitchFilter = new AngleSmoother();
        rollFilter = new AngleSmoother();
        refCount = 0;
        activeSource = null;
        lastSource = null;
        // With the deadline starting at the current time, the first reading notifies listeners as
        // soon as the clock has moved past construction.
        nextNotifyTime = System.currentTimeMillis();
        firstEvent = true;
    }

    private void notifyListeners() {
        nextNotifyTime = System.currentTimeMillis() + 900;
        for (OrientationListener l : listeners) {
            l.onOrientationChanged(getAzimuth(), getPitch(), getRoll());
        }
    }

    private boolean isSupported(OrientationSource source) {
        boolean ok = true;
        // A source counts as supported only if every sensor type it lists has a default sensor, so
        // a single missing type rejects it.
        for (int sensorType : source.getSensorTypes()) {
            ok &= sensorManager.getDefaultSensor(sensorType) != null;
        }
        return ok;
    }


    private void register(OrientationSource source) {
        // Setting firstEvent makes the next reading reset the filters instead of averaging it with
        // stale angles from an earlier registration.
        firstEvent = true;
        for (int sensorType : source.getSensorTypes()) {
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            if (sensor != null) {
                sensorManager.registerListener(this,
                        sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    private void handleEvent(OrientationSource source, SensorEvent event) {
        // getRotation returns a count of quarter turns from 0 to 3, so multiplying by 90 gives
        // degrees. For example, ROTATION_270, whose value is 3, becomes 270.
        boolean updateOrientation = source.onSensorEvent(event, display.getRotation() * 90);
        if (updateOrientation) {
            lastSource = source;
            if (firstEvent) {
                azimuthFilter.reset(source.getAzimuth());
                pitchFilter.reset(source.getPitch());
                rollFilter.reset(source.getRoll());
                firstEvent = false;
            } else {
                azimuthFilter.update(source.getAzimuth());
                pitchFilter.update(source.getPitch());
                rollFilter.update(source.getRoll());
            }
            // Every reading still feeds the filters, and only the listener callbacks are
            // throttled, so the getters always return the latest smoothed values.
            if (System.currentTimeMillis() > nextNotifyTime) {
                notifyListeners();
            }
        }
    }

    public void addListener(OrientationListener listener) {
        listeners.add(listener);
        // A new listener gets the current orientation at once if any reading has arrived, instead
        // of waiting for the next throttled notification.
        if (hasOrientation()) {
            listener.onOrientationChanged(getAzimuth(), getPitch(), getRoll());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (activeSource != null) {
            handleEvent(activeSource, event);
        }
    }

    public float getAzimuth() {
        return azimuthFilter.getDegrees();
    }

    public float getPitch() {
        return pitchFilter.getDegrees();
    }

    public float getRoll() {
        return rollFilter.getDegrees();
    }

    public boolean hasOrientation() {
        return lastSource != null;
    }

    public void acquire() {
        // Sources are tried in array order, and only the first supported one is registered. If
        // none is supported, nothing is registered and activeSource stays null, so onSensorChanged
        // ignores events.
        if (refCount == 0) {
            for (OrientationSource source : sources) {
                if (isSupported(source)) {
                    register(source);
                    activeSource = source;
                    break;
                }
            }
        }
        refCount++;
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        // The guard keeps refCount from going below zero when release is called more often than
        // acquire. unregisterListener removes this listener from all of its sensors at once.
        if (refCount > 0) refCount--;
        if (refCount == 0) {
            sensorManager.unregisterListener(this);
        }
    }

    public interface OrientationListener {
        void onOrientationChanged(float azimuth, float pitch, float roll);
    }
}
