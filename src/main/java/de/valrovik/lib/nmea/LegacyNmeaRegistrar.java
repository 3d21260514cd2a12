package de.valrovik.lib.nmea;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Old GPS API for managers. Used for Android API versions prior to 24. Uses reflection.
 */

class LegacyNmeaRegistrar implements NmeaRegistrar,
        GpsStatus.Listener,
        GpsStatus.NmeaListener {

    private final GpsEventListener listener;

    /**
     * Default Constructor. Sets the listener.
     * @param listener Listener to be called on GPS events.
     */
    public LegacyNmeaRegistrar(GpsEventListener listener) {
        this.listener = listener;
    }

    /**
     * Invokes a LocationManager method taking a {@link GpsStatus.NmeaListener} using reflection,
     * passing this registrar. Failures are ignored.
     *
     * @param locationManager Location manager to invoke the method on
     * @param methodName Name of the method in LocationManager.class
     */
    private void registerNmeaViaReflection(final LocationManager locationManager, final String methodName) {
        final Method method;
        try {
            // The overload taking a GpsStatus.NmeaListener is looked up by name. If it is absent
            // or invoking it fails, NMEA registration is skipped silently, while status events
            // from addGpsStatusListener still arrive.
            method = LocationManager.class.getDeclaredMethod(methodName, GpsStatus.NmeaListener.class);
            method.invoke(locationManager, this);
        } catch (NoSuchMethodException e) {
            // nothing to do
        } catch (IllegalAccessException e) {
            // nothing to do
        } catch (InvocationTargetException e) {
            // nothing to do
        }
    }

    @Override
    public void register(LocationManager locationManager) {
        // NMEA registration comes first and status registration second; unregister reverses this
        // order.
        registerNmeaViaReflection(locationManager, "addNmeaListener");
        locationManager.addGpsStatusListener(this);
    }

    @Override
    public void unregister(LocationManager locationManager) {
        locationManager.removeGpsStatusListener(this);
        registerNmeaViaReflection(locationManager, "removeNmeaListener");
    }

    @Override
    public void onGpsStatusChanged(int gpsEvent) {

        // Only start and stop are forwarded; first-fix and satellite-status events are ignored.
        if (gpsEvent == GpsStatus.GPS_EVENT_STARTED) {
            listener.onGpsStarted();
        }
        else if (gpsEvent == GpsStatus.GPS_EVENT_STOPPED) {
            listener.onGpsStopped();
        }

    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        listener.onNmeaReceived(timestamp, nmea);
    }
}
