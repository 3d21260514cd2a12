package de.valrovik.lib.geofence;

public class Status {
	public enum Location { Entering, Inside, Leaving }

	private final String label;
	private final Location status;
	private final int code;

	public Status(final Location status, final String label, final int code) {
		this.status = status;
		this.label = label;
		this.code = code;
	}

	public Location getTransition() {
		return status;
	}

	public int getAreaId() {
		return code;
	}

	public String getAreaName() {
		return label;
	}
}
