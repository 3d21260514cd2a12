package de.valrovik.lib.info;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.exec.FixedThreadExecutor;
import app.handler.MainThreadExecutor;
import app.pages.api.PageLoader;
import app.pages.impl.PageLoaderImpl;
import app.poi.PoiSearcher;
import app.update.detail.Place;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppComponents;

/**
 * Holds the known POIs.
 */
public class PoiRepository implements AppComponents.ReadyListener {

    /**
     * Allows filtering the list of POIs.
     */
    public interface PoiFilter {

        /**
         * Returns whether the POI should be accepted.
         *
         * @param poi the POI to check; never <code>null</code>
         * @return <code>true</code> if the POI should be used; <code>false</code> if it should not
         */
        boolean accept(PoiInfo poi);

    }

    /**
     * A listener for the changed POIs.
     */
    public interface ChangeListener {

        /**
         * Called if the POIs changed.
         */
        void onPoisChanged();

    }

    /**
     * volatile makes the double-checked locking publish a fully built instance to other threads.
     */
    private static volatile PoiRepository instance;

    private final PageLoader source;
    private final List<ChangeListener> listeners;
    private Map<Integer, PoiInfo> poisById;
    private int revision = 0;

    private PoiRepository() {
        PoiSearcher searcher = new PoiSearcher(JNIGlue.getInstance(), JNIGlue.getInstance());
        source = new PageLoaderImpl(
                FixedThreadExecutor.getInstance(),
                MainThreadExecutor.getInstance(),
                searcher);
        listeners = new CopyOnWriteArrayList<>();
        // Empty until the first publish: getPoi returns null and findMatching returns an empty
        // set.
        poisById = new HashMap<>();
    }

    /**
     * Returns the global instance.
     *
     * @return the global instance
     */
    public static PoiRepository getInstance() {
        if (instance == null) {
            synchronized (PoiRepository.class) {
                if (instance == null) {
                    instance = new PoiRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Reloads the POIs.
     */
    private void reload() {
        // Each reload raises revision. Callbacks carrying an older revision are dropped, so only
        // the latest reload publishes.
        final int thisRevision = ++revision;

        // Both passes fill this map before it replaces poisById in one assignment, so lookups see
        // the old map until then.
        final Map<Integer, PoiInfo> pois = new HashMap<>();
        source.loadPages(thisRevision, PoiInfo.getSelectionTag(), (revision, context, places) -> {
            // ignore results of an outdated reload
            if (revision != PoiRepository.this.revision) {
                return;
            }
            collect(pois, places);
            // The tourist pass starts only after the selection pass and reuses its revision, so it
            // is dropped too if a newer reload has begun.
            source.loadPages(revision, PoiInfo.getTouristInfoTag(), (touristRevision, touristContext, touristPlaces) -> {
                if (touristRevision != PoiRepository.this.revision) {
                    return;
                }
                // Tourist entries overwrite selection entries with the same key.
                collect(pois, touristPlaces);
                publish(pois);
            });
        });
    }

    /**
     * Sends a list of POIs to the update listeners.
     *
     * @param pois the POIs to send
     */
    private void publish(Map<Integer, PoiInfo> pois) {
        poisById = pois;
        for (ChangeListener listener : listeners) {
            listener.onPoisChanged();
        }
    }

    private void collect(Map<Integer, PoiInfo> targetList, Map<Integer, Place> sourceItems) {
        for (Map.Entry<Integer, Place> item : sourceItems.entrySet()) {
            targetList.put(item.getKey(), new PoiInfo(item.getKey(), item.getValue()));
        }
    }

    /**
     * Adds a listener for the POI updates.
     *
     * @param listener the listener; may be <code>null</code> (no effect)
     */
    public void addListener(ChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReady() {
        // Every readiness signal starts a full reload.
        reload();
    }

    /**
     * Returns the POIs that fulfill the given condition.
     *
     * @param filter the filter to use; must not be <code>null</code>
     * @return the POIs; may be empty, but not <code>null</code>
     */
    public Set<PoiInfo> findMatching(PoiFilter filter) {
        // A fresh set on every call, so callers may modify it.
        Set<PoiInfo> result = new HashSet<>();
        for (Map.Entry<Integer, PoiInfo> entry : poisById.entrySet()) {
            if (filter.accept(entry.getValue())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /**
     * Returns the POI for the given id.
     *
     * @param id the id of the POI
     * @return the POI; <code>null</code> if none
     */
    public PoiInfo getPoi(int id) {
        return poisById.get(id);
    }

    /**
     * Removes a listener for the POI updates.
     *
     * @param listener the listener; may be <code>null</code> (no effect)
     */
    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

}
