/*
 * Stamp modes computed by StampViewModel; OFF is its starting and fallback value.
 */
package de.valrovik.lib.stamp;

public enum StampMode {
	OFF,
	NFC,
	ACK,
	DRIVE_BY
}
