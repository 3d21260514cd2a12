/*
 * IOException that carries a reason string, read back with getReason; the reason is not passed on
 * as the exception message.
 */
package de.valrovik.lib;

import java.io.IOException;

public class MapLoadException extends IOException {
	private final String reason;

	public MapLoadException(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
