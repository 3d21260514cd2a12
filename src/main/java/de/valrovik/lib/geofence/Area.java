package de.valrovik.lib.geofence;

import de.valrovik.domain.entity.pos.Coord;

/**
 * Defines a circular area
 */
public class Area {

	private final Coord position;
	private final float radius;
	private final String stringData;
	private final int numericData;

	public Area(final Coord position, final float radius) {
		this(position, radius, "", 0);
	}

	public Area(final Coord position, final float radius, final String stringData, final int numericData) {
		this.position = position;
		this.radius = radius;
		this.stringData = stringData;
		this.numericData = numericData;
	}

	public int getNumericData() {
		return numericData;
	}

	public Coord getPosition() {
		return position;
	}

	public float getRadius() {
		return radius;
	}

	public String getStringData() {
		return stringData;
	}
}
