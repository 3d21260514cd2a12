/*
 * Contract for publishing POI zone state: listeners subscribe and unsubscribe, and setEnabled
 * switches a source's own behaviour, which PoiTracker leaves empty.
 */
package de.valrovik.lib.stamp;

import de.valrovik.lib.info.PoiInfo;

import java.util.List;

public interface PoiStateSource {
    void addListener(PoiStateListener listener);

    void removeListener(PoiStateListener listener);

    void setEnabled(boolean enabled);

    interface PoiStateListener {
        // notified whenever the set of nearby POIs changes
        void onStateChanged(boolean inStampZone, boolean inDriveByZone, List<PoiInfo> pois);
    }
}
