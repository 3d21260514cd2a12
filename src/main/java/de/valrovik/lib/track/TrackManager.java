/*
 * Coordinates loading, restoring, matching and unloading of one track at a time. Native load and
 * unload calls report back through callbacks, which advance state from STATE_IDLE through
 * STATE_LOADED or STATE_RESTORE to STATE_MATCHING. The last track is saved in TrackPersistence so
 * that restoreLastTrack can reload it. GPS fixes are pushed to the native side and each one asks
 * MatchingThread for a new frame. Match results from that thread are posted to a main-looper
 * handler, so applyMatches, persistence updates and listener calls for matches run on the main
 * thread. Listener lists are guarded by their own monitors and copied before each notification.
 */
package de.valrovik.lib.track;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.Content;
import de.valrovik.domain.entity.track.ElevationProfile;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.domain.interactor.track.LoadTrack;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.GpsListener;
import de.valrovik.lib.GpsPosition;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.audio.Chime;
import de.valrovik.lib.nmea.NmeaLocationTracker;

import java.util.ArrayList;
import java.util.List;

public class TrackManager implements MatchingThread.MatchingListener, NmeaLocationTracker.FixListener, TrackStatus, TrackSource {

    /**
     * Order matters: isMatchingTrack relies on STATE_RESTORE and STATE_MATCHING being the two
     * highest values.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_RESTORE = 2;
    private static final int STATE_MATCHING = 3;
    private final boolean readOnly = false;
    private final TrackBrowser trackBrowser = new TrackBrowser();
    private final GpsPosition locationTracker = new GpsPosition();
    private final MatchingThread matchingThread;
    /**
     * Moves MatchingThread callbacks onto the main looper.
     */
    private final MainHandler handler;
    private final TrackMatcher nativeGlue;
    private final GpsListener gpsSetter;
    private final TrackPersistence persistence;
    private final List<TrackSourceListener> trackListeners;
    private final List<ReadyListener> readyListeners;
    private final List<TrackMatchListener> matchListeners;
    private final List<ElevationListener> elevationListeners;
    private final Chime alerts;
    /**
     * True from restoreLastTrack until the load callback finishes. It makes a successful load
     * enter STATE_RESTORE, and makes a failed load clear the saved entry.
     */
    private boolean restoring;
    private boolean matching;
    private boolean backwards;
    /**
     * Set by reloadTrack so that the unload callback loads the saved track again instead of
     * forgetting it.
     */
    private boolean reloading;
    /**
     * Increased once per finished load and once per finished unload.
     */
    private long loadCount;
    private int state;
    private TrackEntry currentTrack;
    private TrackMatch currentMatch;
    private ElevationProfile elevationProfile;
    public TrackManager() {
        this.restoring = false;
        this.matching = false;
        this.backwards = false;
        this.reloading = false;
        this.loadCount = 0L;
        this.state = STATE_IDLE;
        this.currentTrack = null;
        this.matchingThread = new MatchingThread(this);
        this.handler = new MainHandler(this);
        this.nativeGlue = JNIGlue.getInstance();
        this.gpsSetter = JNIGlue.getInstance();
        this.persistence = new TrackPersistence();
        this.trackListeners = new ArrayList<>();
        this.readyListeners = new ArrayList<>();
        this.matchListeners = new ArrayList<>();
        this.elevationListeners = new ArrayList<>();
        final AppComponents components = AppHolders.getAppHolder();
        components.getGpsManager().addListener(this);
        this.alerts = components.getChime();
        matchingThread.start();
        // Sends the position manager's current fix to native code once at startup, before any
        // onFix arrives.
        updateLocation(components.getPositionManager().getGpsFix());
    }
    private void stopMatching(boolean finished) {
        // Both result message codes end here; the finished flag is not read.
        matchingThread.allowFrame();
    }
    /**
     * Only the entry whose track id equals currentMatch's is applied, and it is copied into
     * currentMatch, so listeners always get the same object. Without an active match, results are
     * ignored.
     */
    private void applyMatches(TrackMatch[] newMatches) {
        if (currentMatch == null) {
            return;
        }
        for (TrackMatch match : newMatches) {
            if (match.getTrackId() == currentMatch.getTrackId()) {
                // The alert plays only on the change from matched to unmatched, not on every
                // unmatched result.
                if (currentMatch.isMatched() && !match.isMatched()) {
                    alerts.playAlert();
                }
                currentMatch.copyFrom(match);
                // Saves the new direction and multi flags so a restored track resumes with them.
                persistence.updateMatch(currentMatch);
                notifyMatch(currentMatch);
            }
        }
    }
    private void notifyElevation(ElevationProfile profile) {
        for (ElevationListener listener : snapshot(elevationListeners)) {
            listener.onProfile(profile);
        }
    }
    private void notifyMatch(TrackMatch match) {
        for (TrackMatchListener listener : snapshot(matchListeners)) {
            listener.onMatch(match);
        }
    }
    private void notifyTrackState(TrackEntry entry, boolean loaded) {
        for (TrackSourceListener listener : snapshot(trackListeners)) {
            if (loaded) {
                listener.onTrackLoaded(entry.getID());
            } else {
                listener.onTrackCleared();
            }
        }
    }
    private void notifyTrackStarted(TrackEntry entry) {
        for (TrackSourceListener listener : snapshot(trackListeners)) {
            listener.onTrackSelected(entry.getID());
        }
    }
    private void notifyTrackStopped(TrackEntry entry) {
        for (TrackSourceListener listener : snapshot(trackListeners)) {
            listener.onTrackUnloaded(entry.getID());
        }
    }
    private void updateLocation(GpsPosition location) {
        // Passes the fix object and its fields separately to native code; requesting a frame
        // afterwards makes the matching loop process the new position.
        gpsSetter.setGPSPosition(
                location,
                location.getAltitude(),
                location.getSpeed(),
                location.getVerticalSpeed(),
                location.getHdop(),
                location.getSatelliteCount(),
                location.getFixTime()
        );
        matchingThread.requestFrame();
    }
    private void setElevation(ElevationProfile profile) {
        // While no track is loaded, any profile is replaced by null, so a late description
        // callback cannot show a profile after unload.
        if (state == STATE_IDLE) {
            profile = null;
        }
        this.elevationProfile = profile;
        notifyElevation(profile);
    }
    private <T> List<T> snapshot(List<T> list) {
        // Copies under the list's monitor so listeners can add or remove themselves during a
        // callback without breaking the loop.
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
    public void startMatching() {
        // Starts only from STATE_RESTORE, which a restored load or markRestoring sets; a plain
        // load in STATE_LOADED is ignored.
        if (!isTrackLoaded() || state != STATE_RESTORE) {
            return;
        }
        // A new TrackMatch starts forward and unmatched; MatchingThread copies it again, and
        // results come back through applyMatches.
        currentMatch = new TrackMatch(currentTrack.getID());
        nativeGlue.enableTrackMatching(currentTrack.getID());
        matchingThread.setMatches(currentMatch);
        matchingThread.requestFrame();
        state = STATE_MATCHING;
    }
    public void getAnchor(long trackId, Coord out) {
        nativeGlue.getTrackAnchor(trackId, out);
    }
    public void getBounds(long trackId, Coord min, Coord max) {
        nativeGlue.getTrackBounds(trackId, min, max);
    }
    public TrackBrowser getBrowser() {
        return trackBrowser;
    }
    public double getLength(long trackId) {
        return nativeGlue.getTrackLength(trackId);
    }
    public long getLoadCount() {
        return loadCount;
    }
    public boolean isTrackLoaded() {
        return state != STATE_IDLE;
    }
    public boolean isCurrentTrack(long trackId) {
        return isTrackLoaded() && trackId == currentTrack.getID();
    }
    public boolean isBackwards() {
        return backwards;
    }
    public boolean isReadOnly() {
        return readOnly;
    }
    public boolean isMatchingTrack(long trackId) {
        // True in STATE_RESTORE and STATE_MATCHING, since those are the only states at or above
        // STATE_RESTORE.
        return state >= STATE_RESTORE && trackId == currentTrack.getID();
    }
    /**
     * The load is asynchronous and state changes only inside the callback, so the return value
     * says nothing about success.
     */
    public boolean loadTrack(TrackEntry track) {
        final String name = track.getName();
        JNIGlue.getInstance().loadTrack(track, new LoadTrack.Callback() {
            // Shared failure path: listeners hear onTrackCleared, and a failed restore removes the
            // saved entry so it is not retried.
            private void finishLoad(TrackEntry entry) {
                notifyTrackState(entry, false);
                if (restoring) {
                    persistence.setEntry(null);
                    restoring = false;
                }
            }
            @Override
            public void onErrorLoadFailure(TrackEntry entry) {
                finishLoad(entry);
            }
            @Override
            public void onErrorNotFound(TrackEntry entry) {
                finishLoad(entry);
            }
            @Override
            public void onErrorWrongKind(TrackEntry entry) {
                finishLoad(entry);
            }
            @Override
            public void onTrackLoaded(TrackEntry entry) {
                loadCount++;
                currentTrack = entry;
                // A restored load takes the saved direction and is marked as matching, so
                // listeners also receive onTrackSelected before onTrackLoaded.
                if (restoring) {
                    state = STATE_RESTORE;
                    matching = true;
                    backwards = persistence.isBackwards();
                    restoring = false;
                } else {
                    state = STATE_LOADED;
                    matching = false;
                }
                // Saving the entry also refreshes its timestamp, which restarts the expiry window
                // in TrackPersistence.
                persistence.setEntry(entry);
                if (matching) {
                    notifyTrackStarted(entry);
                }
                notifyTrackState(entry, true);
                // The description is requested in the app's locale; each callback ends in
                // setElevation, with null when no profile exists.
                String languageTag = FormatUtils.getLocale(AppHolders.getAppHolder().getContext().getResources()).toString();
                JNIGlue.getInstance().trackDescription(entry, languageTag, new GetTrackDescription.Callback() {
                    @Override
                    public void onErrorLocaleNotSupported(TrackEntry entry, String locale) {
                        setElevation(null);
                    }
                    @Override
                    public void onErrorWrongKind(TrackEntry entry) {
                        setElevation(null);
                    }
                    @Override
                    public void onTrackDescription(TrackEntry entry, Content content) {
                        setElevation(content.hasElevationProfile() ? content.getElevationProfile() : null);
                    }
                });
            }
        });
        return false;
    }
    public void removeElevationListener(ElevationListener listener) {
        synchronized (elevationListeners) {
            elevationListeners.remove(listener);
        }
    }
    public void removeMatchListener(TrackMatchListener listener) {
        synchronized (matchListeners) {
            matchListeners.remove(listener);
        }
    }
    public void removeTrackListener(TrackSourceListener listener) {
        synchronized (trackListeners) {
            trackListeners.remove(listener);
        }
    }
    @Override
    public TrackEntry getTrack() {
        return currentTrack;
    }
    @Override
    public boolean hasTrack() {
        return currentTrack != null;
    }
    public void restoreLastTrack() {
        // Ignored while a track is loaded or when nothing is saved or the saved entry has expired.
        if (!isTrackLoaded() && persistence.hasEntry()) {
            restoring = true;
            loadTrack(persistence.getEntry());
        }
    }
    public void markRestoring(long trackId) {
        // Lets the caller move a plainly loaded current track into STATE_RESTORE so that
        // startMatching will accept it.
        if (isCurrentTrack(trackId) && state == STATE_LOADED) {
            state = STATE_RESTORE;
        }
    }
    @Override
    public void onResult(boolean finished) {
        // Called from MatchingThread.onTick; code 3 means finished and code 2 means not finished,
        // and both are handled on the main looper.
        handler.obtainMessage(finished ? 3 : 2).sendToTarget();
    }
    public TrackMatch toggleDirection(long trackId) {
        // Only the track being matched can be flipped. The native side updates currentMatch in
        // place, the new direction is saved, and the thread is given the match again if matching
        // is on.
        if (isCurrentTrack(trackId) && state == STATE_MATCHING) {
            nativeGlue.toggleTrackDirection(trackId, currentMatch);
            persistence.updateMatch(currentMatch);
            if (matching) {
                matchingThread.setMatches(currentMatch);
                matchingThread.requestFrame();
            }
        }
        return currentMatch;
    }
    public void unloadTrack() {
        if (isTrackLoaded()) {
            // Set to idle before the native call, so isTrackLoaded is false at once and a late
            // setElevation clears the profile.
            state = STATE_IDLE;
            matchingThread.clearMatches();
            notifyTrackStopped(currentTrack);

            JNIGlue.getInstance().unloadTrack(currentTrack, entry -> {
                loadCount++;
                // Track and match are cleared only when native unload reports back, so they stay
                // readable until then.
                setElevation(null);
                currentMatch = null;
                currentTrack = null;

                // A reload keeps the saved entry and loads it again; a plain unload deletes it.
                if (reloading) {
                    reloading = false;
                    restoreLastTrack();
                } else {
                    persistence.setEntry(null);
                }
            });
        }
    }
    @Override
    public void addListener(TrackSourceListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (trackListeners) {
            trackListeners.add(listener);
        }
        // Replays the current state to a late listener in the same order a load uses: selected, if
        // matching, then loaded.
        if (isTrackLoaded()) {
            if (matching) {
                listener.onTrackSelected(currentTrack.getID());
            }
            listener.onTrackLoaded(currentTrack.getID());
        }
    }
    @Override
    public void onFix(Location fix) {
        // Copies the Android fix into the shared GpsPosition before forwarding it to native code.
        locationTracker.update(fix);
        updateLocation(locationTracker);
    }
    @Override
    public void onMatches(TrackMatch[] newMatches) {
        // Called from MatchingThread.onTick; the array is posted as the message object and handled
        // by applyMatches.
        handler.obtainMessage(1, newMatches).sendToTarget();
    }
    public void disableMatching() {
        matching = false;
    }
    public void addElevationListener(ElevationListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (elevationListeners) {
            elevationListeners.add(listener);
        }
        // Sends the current profile at once, which may be null.
        listener.onProfile(elevationProfile);
    }
    public void addMatchListener(TrackMatchListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (matchListeners) {
            matchListeners.add(listener);
        }
        TrackMatch match = currentMatch;
        if (match != null) {
            listener.onMatch(match);
        }
    }
    public void addReadyListener(ReadyListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (readyListeners) {
            readyListeners.add(listener);
        }
        // Calls onReady immediately only when isReadOnly reports true.
        if (isReadOnly()) {
            listener.onReady();
        }
    }
    public void reloadTrack() {
        // Without a loaded track this does nothing and the reloading flag stays unset.
        if (isTrackLoaded()) {
            reloading = true;
            unloadTrack();
        }
    }

    /**
     * Static nested class holding the manager in a field; it runs on the main looper so results
     * are applied on the main thread.
     */
    private static class MainHandler extends Handler {
        TrackManager trackManager;
        MainHandler(TrackManager trackManager) {
            super(Looper.getMainLooper());
            this.trackManager = trackManager;
        }
        @Override
        public void handleMessage(Message message) {
            // Codes come from onMatches (1) and onResult (2 or 3); other codes are ignored.
            if (message.what == 1) {
                trackManager.applyMatches((TrackMatch[])message.obj);
            } else if (message.what == 2) {
                trackManager.stopMatching(false);
            } else if (message.what == 3) {
                trackManager.stopMatching(true);
            }
        }
    }
}
