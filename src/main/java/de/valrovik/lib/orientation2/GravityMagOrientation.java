package de.valrovik.lib.orientation2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class GravityMagOrientation extends SensorOrientation {
	private static final int[] sensorTypes = new int[]{Sensor.TYPE_GRAVITY,
			Sensor.TYPE_MAGNETIC_FIELD};
	/**
	 * Only the first three slots are read. The initial {0,0,0,1} gives a zero vector, so
	 * getRotationMatrix returns false until this sensor has reported.
	 */
	private final float[] gravityValues = createIdentityVector(4);
	private final float[] magValues = createIdentityVector(4);
	/**
	 * Sixteen slots make a 4x4 matrix, a form accepted by getRotationMatrix, remapCoordinateSystem
	 * and getOrientation.
	 */
	private final float[] rotationMatrix = createIdentityVector(16);
	private final float[] inclinationMatrix = createIdentityVector(16);

	public GravityMagOrientation() {
		super("GrvMag");
	}

	/**
	 * Compute orientation values into the output array, from which
	 * {@link #getAzimuth() azimuth}, {@link #getPitch() pitch} and
	 * {@link #getRoll() roll} are derived.
	 *
	 * @param event The sensor event carrying the new values.
	 * @param mValues The sensor value array to be updated.
	 * @param rotation
	 *            Target surface rotation in degrees.
	 * @param output
	 *            Destination array for the three sensor angles.
	 * @return Return <code>true</code> on success, <code>false</code> otherwise.
	 */
	private boolean computeOrientation(SensorEvent event, float[] mValues,
			int rotation, float[] output) {

		// new sensor values overwrite old values
		copyValues(event.values, mValues);

		// This fails until both gravity and field have reported, or when either vector is too
		// small. On failure the output keeps its previous angles.
		if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
				gravityValues, magValues)) {
			applyDisplayRotation(rotationMatrix, rotation);
			SensorManager.getOrientation(rotationMatrix, output);
			return true;
		}
		return false;
	}

	@Override
	public int[] getSensorTypes() {
		return sensorTypes.clone();
	}

	@Override
	protected boolean readOrientation(SensorEvent event, int rotation,
			float[] output) {
		// Each event overwrites only its own sensor's array, and the other keeps its last reading.
		// Unlisted types return false.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_GRAVITY:
			return computeOrientation(event, gravityValues, rotation, output);

		case Sensor.TYPE_MAGNETIC_FIELD:
			return computeOrientation(event, magValues, rotation, output);

		default:
			return false;

		}
	}
}
