/*
 * Contract for loading places for a revision name. The callback echoes the epoch and gives places
 * keyed by integer.
 */
package app.poi.io;

import app.update.detail.Place;

import java.util.Map;

public interface PoiLoader {
    void loadPois(int epoch, String revisionName, PoiCallback callback);

    interface PoiCallback {
        void onPoisLoaded(int epoch, Map<Integer, Place> pois);
    }
}
