/*
 * Shared base for sensor-driven orientation sources. onSensorEvent accepts only events whose type
 * the subclass lists in getSensorTypes, lets readOrientation write radian angles into the shared
 * angles array, and records the result in valid. The angle getters convert those radians to
 * degrees in [0, 360), and subclasses call applyDisplayRotation and copyValues while computing.
 */
package de.valrovik.lib.orientation2;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import de.valrovik.lib.orientation.OrientationSource;

import java.util.Arrays;

public abstract class SensorOrientation implements OrientationSource {
	private boolean valid = false;
	private final float[] angles = new float[4];
	private final float[] remappedMatrix = new float[16];

	public SensorOrientation(String name) {

	}

	private float getAngleDegrees(int index) {
		// Adding 360 before the modulo maps negative angles into range, e.g. -π/2 gives -90, then
		// 270 % 360 = 270.
		return (float) ((Math.toDegrees(angles[index]) + 360) % 360);
	}

	@Override
	public float getPitch() {
		return getAngleDegrees(1);
	}

	@Override
	public float getAzimuth() {
		return getAngleDegrees(0);
	}

	@Override
	public boolean onSensorEvent(SensorEvent event, int rotation) {
		final int type = event.sensor.getType();
		for (int myType : getSensorTypes()) {
			if (myType == type) {
				return valid = readOrientation(event, rotation, angles);
			}
		}
		return false;
	}

	@Override
	public float getRoll() {
		return getAngleDegrees(2);
	}

	protected void applyDisplayRotation(float[] rotationMatrix, int rotation) {
		int axisX = SensorManager.AXIS_X;
		int axisY = SensorManager.AXIS_Y;
		// rotation is given in degrees
		switch (rotation) {
		// Any other rotation keeps X and Y, so the remap leaves the matrix as it was.
		default:
			break;
		case 90:
			axisX = SensorManager.AXIS_Y;
			axisY = SensorManager.AXIS_MINUS_X;
			break;
		case 180:
			axisX = SensorManager.AXIS_MINUS_X;
			axisY = SensorManager.AXIS_MINUS_Y;
			break;
		case 270:
			axisY = SensorManager.AXIS_X;
			axisX = SensorManager.AXIS_MINUS_Y;
			break;
		}
		// remapCoordinateSystem cannot write into its input matrix, so the result goes to
		// remappedMatrix and is copied back.
		SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY,
				remappedMatrix);
		copyValues(remappedMatrix, rotationMatrix);
	}

	protected abstract boolean readOrientation(SensorEvent event, int rotation,
			float[] angles);

	/**
	 * Copies only as many elements as both arrays hold, e.g. three event values into a
	 * four-element array leave the last element untouched.
	 */
	protected void copyValues(float[] source, float[] values) {
		System.arraycopy(source, 0, values, 0,
				Math.min(source.length, values.length));

	}

	protected float[] createIdentityVector(int size) {
		float[] vector = new float[size];
		Arrays.fill(vector, 0);
		vector[size - 1] = 1;
		return vector;
	}
}
