/*
 * Background loop that hands the current set of track matches to the native matcher on each pass
 * and reports the outcome. Callers on other threads stage a new set with setMatches or
 * clearMatches. isRunnable adopts that set under the object lock before calling processPositions.
 * onTick then passes the matches and the boolean result to the MatchingListener given at
 * construction.
 */
package de.valrovik.lib.track;

import android.os.Process;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.thread.FrameLoopThread;

public class MatchingThread extends FrameLoopThread {

    private static final String TAG = MatchingThread.class.getSimpleName();
    /**
     * One matcher shared by every instance; it is fetched once, when the class loads.
     */
    private static final TrackMatcher nativeMatcher;
    private final MatchingListener listener;
    private TrackMatch[] matches;
    private TrackMatch[] pendingMatches;
    /**
     * Set by setMatches and clearMatches so that applyPending rebuilds matches only after a
     * change, not on every pass.
     */
    private boolean dirty;
    public MatchingThread(MatchingListener listener) {
        super("ProcessingThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.listener = listener;
        this.matches = null;
        this.pendingMatches = null;
        this.dirty = false;
    }
    /**
     * Builds new TrackMatch objects from the staged array's track ids only, so the native matcher
     * writes into private copies that start from the constructor defaults. An empty staged array
     * is treated like null, so no matches are processed.
     */
    private void applyPending() {
        synchronized (this) {
            if (dirty) {
                dirty = false;
                if (pendingMatches != null && pendingMatches.length > 0) {
                    matches = new TrackMatch[pendingMatches.length];
                    for (int i = 0; i < pendingMatches.length; i++) {
                        matches[i] = new TrackMatch(pendingMatches[i].getTrackId());
                    }
                } else {
                    matches = null;
                }
            }
        }
    }
    @Override
    protected void doFrame() {
    }
    @Override
    protected boolean isRunnable() {
        applyPending();
        // Runs on the loop thread: staged changes are applied first, so processPositions always
        // sees the latest set handed in before this pass.
        return nativeMatcher.processPositions(matches);
    }
    @Override
    protected void onTick(boolean ok, long elapsedMs) {
        // Reads the field once so the null check and the callback use the same array.
        TrackMatch[] localMatches = matches;
        if (localMatches != null) {
            listener.onMatches(localMatches);
        }
        listener.onResult(ok);
    }
    public void clearMatches() {
        synchronized (this) {
            pendingMatches = null;
            dirty = true;
        }
    }
    public void setMatches(TrackMatch... matches) {
        synchronized (this) {
            pendingMatches = matches;
            dirty = true;
        }
    }

    public interface MatchingListener {
        void onResult(boolean ok);
        void onMatches(TrackMatch[] matches);
    }

    static {
        String threadTag = TAG + "/T";
        nativeMatcher = JNIGlue.getInstance();
    }
}
