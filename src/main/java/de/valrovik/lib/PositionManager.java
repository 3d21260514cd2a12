/*
 * Keeps the GPS fix, a manually set position and a home point, and reports changes to position and
 * mode listeners. Location and heading callbacks update the single GpsPosition object in place and
 * then notify. getCurrentCoord returns the manual position while navigating and the fix otherwise.
 * Positions are read from default shared preferences at construction and written back by
 * savePosition; the constructor injects coordStore first because it is the fallback for the manual
 * position.
 */
package de.valrovik.lib;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.pos.LabeledCoord;
import de.valrovik.lib.app.AppHolders;

import java.util.ArrayList;
import java.util.List;

public class PositionManager {
	public static interface PositionListener {
		void onPositionChanged(GpsPosition position);
	}

	public static interface ModeListener {
		void onModeChanged(boolean navigating);
	}

	/**
	 * Package-private so PositionManagerInjector can set it.
	 */
	LabeledCoord coordStore;

	private Coord home;
	private final GpsPosition gpsFix;
	private final DirectedCoord manualCoord;
	private final List<ModeListener> modeListeners;
	private final List<PositionListener> positionListeners;
	private boolean navigating;

	public PositionManager() {
		AppHolders.getInjector().injectPositionManager(this);

		SharedPreferences settings = preferences();

		if (settings.contains("posLat") && settings.contains("posLon")) {
			double lat = settings.getFloat("posLat", 0);
			double lon = settings.getFloat("posLon", 0);
			double heading = settings.getFloat("posHeading", 0);
			manualCoord = new DirectedCoord(lat, lon, heading);
		} else
			manualCoord = new DirectedCoord(coordStore);

		if (settings.contains("homeLat") && settings.contains("homeLon")) {
			double lat = settings.getFloat("homeLat", 0);
			double lon = settings.getFloat("homeLon", 0);
			home = new Coord(lat, lon);
		} else
			home = null;

		// The fix starts at the manual position, with hdop -1 until a location arrives.
		gpsFix = new GpsPosition(manualCoord);
		modeListeners = new ArrayList<ModeListener>();
		positionListeners = new ArrayList<PositionListener>();
		navigating = false;
	}

	private double normalizeAngle(double angle) {
		// Wraps a difference once into -180..180, e.g. 359 - 2 = 357 becomes -3.
		return angle > 180 ? angle - 360 : angle < -180 ? angle + 360 : angle;
	}

	/**
	 * Copies under the list's lock, so listeners run outside it and may add or remove listeners
	 * while being called.
	 */
	private <T> List<T> copyOf(List<T> listeners) {
		synchronized (listeners) {
			return new ArrayList<T>(listeners);
		}
	}

	private boolean updateHeading(float heading) {
		// Only turns of more than 3 degrees count, so the -3 above leaves the heading unchanged; a
		// new heading is rounded to a whole degree.
		boolean changed = Math.abs(normalizeAngle(heading - gpsFix.getHeading())) > 3;
		if (changed) {
			gpsFix.setCoordAndHeading(gpsFix, Math.round(heading));
		}
		return changed;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(AppHolders.getAppHolder().getContext());
	}

	private void notifyModeListeners() {
		for (ModeListener listener : copyOf(modeListeners)) {
			listener.onModeChanged(navigating);
		}
	}

	private void notifyPositionListeners() {
		for (PositionListener listener : copyOf(positionListeners)) {
			listener.onPositionChanged(gpsFix);
		}
	}

	public void addModeListener(ModeListener listener) {
		if (listener == null)
			return;
		synchronized (modeListeners) {
			modeListeners.add(listener);
		}
		listener.onModeChanged(navigating);
	}

	public void addPositionListener(PositionListener listener) {
		if (listener == null)
			return;
		synchronized (positionListeners) {
			positionListeners.add(listener);
		}
		// A new listener gets the current fix at once only after a fix with a positive hdop.
		if (gpsFix.getHdop() > 0)
			listener.onPositionChanged(gpsFix);
	}

	public GpsPosition getGpsFix() {
		return gpsFix;
	}

	public Coord getHome() {
		return home;
	}

	public DirectedCoord getCurrentCoord() {
		return navigating ? manualCoord : gpsFix;
	}

	public LabeledCoord getStore() {
		return coordStore;
	}

	public boolean isNavigating() {
		return navigating;
	}

	public void removeModeListener(ModeListener listener) {
		synchronized (modeListeners) {
			modeListeners.remove(listener);
		}
	}

	public void removePositionListener(PositionListener listener) {
		synchronized (positionListeners) {
			positionListeners.remove(listener);
		}
	}

	public void savePosition() {
		SharedPreferences.Editor editor = preferences().edit();
		// Stores the GPS fix, not the manual position, under the keys the constructor reads into
		// the manual position; floats lose some precision.
		editor.putFloat("posLat", (float) gpsFix.getLatitude());
		editor.putFloat("posLon", (float) gpsFix.getLongitude());
		editor.putFloat("posHeading", (float) gpsFix.getHeading());

		if (home != null) {
			editor.putFloat("homeLat", (float) home.getLatitude());
			editor.putFloat("homeLon", (float) home.getLongitude());
		}

		editor.apply();
	}

	public void onLocation(Location location) {
		gpsFix.update(location);
		notifyPositionListeners();
	}

	public void onLocationWithHeading(Location location, float heading) {
		gpsFix.update(location);
		// Below 2 m/s the given heading replaces the bearing from the location, if it differs by
		// more than 3 degrees.
		if (gpsFix.getSpeed() < 2)
			updateHeading(heading);
		notifyPositionListeners();
	}

	public void setHome(Coord coord) {
		if (home == null)
			home = new Coord(coord);
		else
			home.assign(coord);
	}

	public void setNavigating(boolean mode) {
		navigating = mode;
		notifyModeListeners();
	}

	public void setManualCoord(DirectedCoord coord) {
		manualCoord.copyFrom(coord);
	}

	public void storeCoord(Coord coord, String desc) {
		coordStore.setCoordAndLabel(coord, desc);
	}

	public boolean onHeading(float heading) {
		// Heading updates alone are ignored at 2 m/s or more; listeners hear only when the heading
		// actually changed.
		boolean changed = gpsFix.getSpeed() < 2 && updateHeading(heading);
		if (changed)
			notifyPositionListeners();
		return changed;
	}
}
