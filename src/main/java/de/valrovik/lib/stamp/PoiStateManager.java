/*
 * Relays POI zone state from a PoiTracker to its own listeners, plays an alert chime when the
 * device first enters a zone, and subscribes to the tracker only while the geofence activator
 * reports it active. The last state is kept so newly added listeners receive it at once.
 */
package de.valrovik.lib.stamp;

import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.geofence.GeofenceTrigger;
import de.valrovik.lib.geofence.GeofenceUpdates;
import de.valrovik.lib.info.PoiInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PoiStateManager implements PoiStateSource,
		PoiStateSource.PoiStateListener, GeofenceTrigger.ActivationListener {
	private final List<PoiStateListener> listeners = new CopyOnWriteArrayList<>();
	private final PoiTracker tracker;
	private boolean inStampZone;
	private boolean inDriveByZone;
	private List<PoiInfo> currentPois = Collections.emptyList();
	private boolean enabled;


	public PoiStateManager(GeofenceTrigger activator,GeofenceUpdates updates) {
		tracker = new PoiTracker(updates);
		enabled=true;
		activator.addActivationListener(this);
	}

	/**
	 * True only on entry from neither zone into at least one while enabled, e.g. (false,false) to
	 * (false,true) alerts, but a later (true,true) does not.
	 */
	private boolean shouldNotify(boolean inStampZone, boolean inDriveByZone) {
		return
				(!this.inStampZone && !this.inDriveByZone)
				&& enabled
				&&
				(inStampZone|| inDriveByZone);
	}

	@Override
	public void setActive(boolean active) {
		if(active){
			tracker.addListener(this);
		}else{
			// Deactivation clears the stored state; listeners already registered are not sent it,
			// only listeners added later see it.
			tracker.removeListener(this);
			inStampZone =false;
			inDriveByZone =false;
			currentPois = Collections.emptyList();
		}

	}

	@Override
	public void addListener(PoiStateListener listener) {
		if (listener != null) {
			listeners.add(listener);
			listener.onStateChanged(inStampZone, inDriveByZone, currentPois);
		}

	}

	@Override
	public void removeListener(PoiStateListener listener) {
		listeners.remove(listener);

	}

	@Override
	public void onStateChanged(boolean inStampZone, boolean inDriveByZone, List<PoiInfo> pois) {
		// The check must run before the fields are overwritten, since it compares against the
		// previous state.
		if(shouldNotify(inStampZone, inDriveByZone)){
			AppHolders.getAppHolder().getChime().playAlert();
		}
		this.inStampZone = inStampZone;
		this.inDriveByZone = inDriveByZone;
		this.currentPois = pois;
		for(PoiStateListener listener : listeners) {
			listener.onStateChanged(inStampZone, inDriveByZone, pois);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled=enabled;
	}
}
