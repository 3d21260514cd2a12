/*
 * Computes orientation from the sensor types it lists; onSensorEvent returns true when new angles
 * can be read.
 */
package de.valrovik.lib.orientation;

import android.hardware.SensorEvent;

public interface OrientationSource {

    boolean onSensorEvent(SensorEvent event, int screenRotation);

    float getAzimuth();

    float getPitch();

    float getRoll();

    int[] getSensorTypes();
}
