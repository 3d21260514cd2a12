/*
 * Derives orientation from a single rotation-vector sensor: each event's values become a rotation
 * matrix, which is remapped for the display rotation and turned into azimuth, pitch and roll
 * radians in output.
 */
package de.valrovik.lib.orientation2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class RotationVectorOrientation extends SensorOrientation {
	private static final int[] sensorTypes = new int[]{Sensor.TYPE_ROTATION_VECTOR};
	private final float[] rotationMatrix = createIdentityVector(16);

	public RotationVectorOrientation() {
		super("RotVec");
	}

	@Override
	public int[] getSensorTypes() {
		return sensorTypes.clone();
	}

	@Override
	protected boolean readOrientation(SensorEvent event, int rotation,
			float[] output) {
		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		applyDisplayRotation(rotationMatrix, rotation);
		SensorManager.getOrientation(rotationMatrix, output);
		// Reports success for every event, as no second sensor reading is needed.
		return true;
	}

}
