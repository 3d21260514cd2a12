package de.valrovik.lib.info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.update.model.Revision;
import de.valrovik.lib.geofence.GeofenceUpdates;

/**
 * Tracks the geofence changes and converts them to POIs.
 */
public class GeofenceInfoTracker implements GeofenceUpdates.GeofenceUpdateListener {

    /**
     * Listener for changed POIs of the current geofences.
     */
    public interface GeofenceListener {

        /**
         * Called when the POIs of the current geofence change.
         *
         * @param enters   the added POIs; may be empty but not <code>null</code>
         * @param exits    the removed POIs; may be empty but not <code>null</code>
         * @param dwelling the unchanged POIs; may be empty but not <code>null</code>
         */
        void onPoisChanged(List<PoiInfo> enters, List<PoiInfo> exits, List<PoiInfo> dwelling);

    }

    /**
     * Copy-on-write lets a listener add or remove itself during onPoisChanged without disturbing
     * the loop.
     */
    private final List<GeofenceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts true, so an all-empty first update is not reported.
     */
    private boolean empty = true;

    /**
     * Revisions with no POI in the repository are skipped, so the result can be shorter than the
     * input. Empty input returns an immutable empty list.
     */
    private List<PoiInfo> toInfos(List<Revision> revisions) {
        if (revisions.isEmpty()) {
            return Collections.emptyList();
        }
        PoiRepository poiRepository = PoiRepository.getInstance();
        List<PoiInfo> infos = new ArrayList<>();
        for (Revision revision : revisions) {
            PoiInfo poi = poiRepository.getPoi(revision.getValue());
            if (poi != null) {
                infos.add(poi);
            }
        }
        return infos;
    }

    @Override
    public void onGeofencesChanged(List<Revision> enters, List<Revision> exits, List<Revision> dwellings) {
        // Only repeated all-empty updates are dropped. The first empty update after a non-empty
        // one still reaches the listeners, with its exits.
        boolean nowEmpty = enters.isEmpty() && exits.isEmpty() && dwellings.isEmpty();
        if (nowEmpty && empty) {
            // still no geofences; nothing new to report
            return;
        }
        empty = nowEmpty;
        List<PoiInfo> enteredPois = toInfos(enters);
        List<PoiInfo> exitedPois = toInfos(exits);
        List<PoiInfo> dwellingPois = toInfos(dwellings);
        for (GeofenceListener listener : listeners) {
            listener.onPoisChanged(enteredPois, exitedPois, dwellingPois);
        }
    }

    /**
     * Adds a listener.
     *
     * @param listener the listener
     */
    public void addListener(GeofenceListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public void removeListener(GeofenceListener listener) {
        listeners.remove(listener);
    }

}
