package de.valrovik.lib.nmea;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;

/**
 * New GPS API for locations. Used for Android API level 24 and above.
 */

@TargetApi(Build.VERSION_CODES.N)
class Api24NmeaRegistrar implements NmeaRegistrar, OnNmeaMessageListener {
    private final GpsEventListener listener;
    private final GnssStatus.Callback statusCallback;

    /**
     * Default Constructor. Sets the listener and GnssStatus callback.
     *
     * @param listener Listener to be called on GPS data.
     */
    public Api24NmeaRegistrar(GpsEventListener listener) {
        this.listener = listener;
        statusCallback = new AndroidGnssStatusCallback(listener);
    }

    @Override
    public void register(final LocationManager locationManager) {
        // Both registrations use this same listener and callback instance, so unregister must pass
        // these identical references to remove them.
        locationManager.addNmeaListener(this, null);
        locationManager.registerGnssStatusCallback(statusCallback, null);
    }


    @Override
    public void unregister(final LocationManager locationManager) {
        // Removes exactly the objects added in register; the order is the reverse of registration.
        locationManager.removeNmeaListener(this);
        locationManager.unregisterGnssStatusCallback(statusCallback);
    }


    @Override
    public void onNmeaMessage(String nmea, long timestamp) {
        // OnNmeaMessageListener delivers (message, timestamp) but GpsEventListener takes the
        // timestamp first, so the arguments are swapped here.
        listener.onNmeaReceived(timestamp, nmea);
    }


    /**
     * GnssStatus callback forwarding start and stop events to the listener.
     */
    private class AndroidGnssStatusCallback extends GnssStatus.Callback {
        private final GpsEventListener listener;
        /**
         * Forwards only start and stop; other GnssStatus events are left to the default no-op
         * implementations.
         */
        AndroidGnssStatusCallback(GpsEventListener listener) {
            this.listener = listener;
        }
        @Override
        public void onStarted () {
            super.onStarted();
            listener.onGpsStarted();
        }

        @Override
        public void onStopped () {
            super.onStopped();
            listener.onGpsStopped();
        }
    }
}
