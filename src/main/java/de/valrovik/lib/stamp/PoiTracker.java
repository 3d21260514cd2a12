/*
 * Turns geofence POI changes into zone state for its listeners. It subscribes itself to a
 * GeofenceInfoTracker, and that tracker to the geofence registry, only while at least one listener
 * is registered; each onPoisChanged builds the state afresh from the added and remaining POIs.
 */
package de.valrovik.lib.stamp;

import de.valrovik.lib.geofence.GeofenceUpdates;
import de.valrovik.lib.info.GeofenceInfoTracker;
import de.valrovik.lib.info.PoiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PoiTracker implements PoiStateSource, GeofenceInfoTracker.GeofenceListener {
    private final GeofenceUpdates geofenceRegistry;
    private final GeofenceInfoTracker infoProvider;
    private final List<PoiStateListener> listeners = new CopyOnWriteArrayList<>();

    public PoiTracker(GeofenceUpdates geofenceRegistry) {
        this.geofenceRegistry = geofenceRegistry;
        infoProvider = new GeofenceInfoTracker();
    }

    @Override
    public void onPoisChanged(List<PoiInfo> added, List<PoiInfo> remain, List<PoiInfo> removed) {
        PoiCollector collector = new PoiCollector();
        collector.collect(added);
        collector.collect(remain);
        for(PoiStateListener listener : listeners) {
            listener.onStateChanged(collector.isInStampZone(), collector.hasPois(), collector.getPois());
        }
    }

    @Override
    public void addListener(PoiStateListener listener) {
        if (listener != null) {
            // Subscription happens on the first listener only, so the provider is not registered
            // upstream twice.
            if (listeners.isEmpty()) {
                infoProvider.addListener(this);
                geofenceRegistry.addListener(infoProvider);
            }
            listeners.add(listener);

        }
    }

    @Override
    public void removeListener(PoiStateListener listener) {
        listeners.remove(listener);
        // Unsubscribes upstream once the last listener is gone.
        if (listeners.isEmpty()) {
            infoProvider.removeListener(this);
            geofenceRegistry.removeListener(infoProvider);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    /**
     * Classifies POIs: any without tags marks the stamp zone, tagged ones not yet recorded are
     * kept, and tagged recorded ones are dropped.
     */
    private static class PoiCollector {
        private final List<PoiInfo> pois = new ArrayList<>();
        private boolean inStampZone = false;

        private boolean isActive(PoiInfo info) {
            return info.hasAnyTag() && !info.isRecorded();
        }

        private boolean isInactive(PoiInfo info) {
            return !info.hasAnyTag();
        }

        public List<PoiInfo> getPois() {
            return pois;
        }

        public boolean isInStampZone() {
            return inStampZone;
        }

        public boolean hasPois() {
            return !pois.isEmpty();
        }

        public void collect(List<PoiInfo> detected) {
            for (PoiInfo info : detected) {
                if (isInactive(info)) {
                    inStampZone = true;
                }
                if (isActive(info)) {
                    pois.add(info);
                }
            }
        }

    }
}
