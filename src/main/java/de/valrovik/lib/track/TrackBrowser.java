/*
 * Browses a tree of track entries through the BrowseTracks interactor and keeps the current entry
 * and its child list. Only one request is in flight at a time. Opening the root or a parent takes
 * two steps: the reply to browserRoot or parentEntry starts a contents request, and onContents
 * completes the move and calls onReady. A request made while another is running is parked in
 * pendingState, and state is set to STATE_UNDEFINED. Whichever callback arrives next is then
 * discarded, and processPending issues the parked request instead. All state changes happen under
 * lock.
 */
package de.valrovik.lib.track;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.BrowseTracks;

import java.util.Collections;
import java.util.List;

public class TrackBrowser implements BrowseTracks.Callback {

    /**
     * STATE_AT_* values mean a request of that kind is in flight. STATE_UNDEFINED means the
     * in-flight reply is stale and pendingState holds what to do next.
     */
    private static final int STATE_AT_CHILD = 0x0003;
    private static final int STATE_AT_PARENT = 0x0002;
    private static final int STATE_AT_ROOT = 0x0001;
    private static final int STATE_IDLE = 0x0000;
    private static final int STATE_UNDEFINED = 0x0004;
    private final Object lock = new Object();
    private BrowseTracks browser;
    private TrackBrowserListener listener;
    private TrackEntry currentEntry;
    /**
     * Target of the contents request in flight; it becomes currentEntry only when onContents
     * succeeds.
     */
    private TrackEntry pendingEntry;
    private List<TrackEntry> contents;
    private int state;
    private int pendingState;
    public TrackBrowser() {
        this.state = STATE_IDLE;
        this.pendingState = STATE_IDLE;
        this.currentEntry = new TrackEntry();
        this.contents = Collections.emptyList();
    }
    /**
     * Runs when a stale reply arrives and starts the parked request. For example, openEntry(e)
     * while the root is loading leaves pendingState at STATE_AT_CHILD; onBrowserRoot then lands
     * here, sets STATE_AT_CHILD and requests contents(e). A parked STATE_IDLE, set by reset, just
     * returns to idle.
     */
    private void processPending() {
        if (pendingState == STATE_AT_ROOT) {
            state = pendingState;
            browser.browserRoot(this);
        } else if (pendingState == STATE_AT_PARENT) {
            state = pendingState;
            browser.parentEntry(currentEntry, this);
        } else if (pendingState == STATE_AT_CHILD) {
            state = pendingState;
            browser.contents(pendingEntry, this);
        } else {
            state = STATE_IDLE;
        }
        pendingState = STATE_IDLE;
    }
    /**
     * Needs attach to have run first, because browser is assigned only there. pendingEntry is
     * stored even when the request is parked, so processPending later uses the latest entry.
     */
    public void openEntry(TrackEntry entry) {
        synchronized (lock) {
            pendingEntry = entry;
            if (state == STATE_IDLE) {
                state = STATE_AT_CHILD;
                browser.contents(entry, this);
            } else {
                pendingState = STATE_AT_CHILD;
                state = STATE_UNDEFINED;
            }
        }
    }
    public void openParent() {
        // Does nothing at the top of the tree, so no parentEntry request is made there.
        if (!currentEntry.isTop()) {
            synchronized (lock) {
                if (state == STATE_IDLE) {
                    state = STATE_AT_PARENT;
                    browser.parentEntry(currentEntry, this);
                } else {
                    pendingState = STATE_AT_PARENT;
                    state = STATE_UNDEFINED;
                }
            }
        }
    }
    public List<TrackEntry> getContents() {
        return Collections.unmodifiableList(contents);
    }
    /**
     * Resets the view to an empty entry and starts loading from the root. If a root request is
     * already running, nothing new is queued, since its reply already leads to the root.
     */
    public void attach(BrowseTracks browser) {
        synchronized (lock) {
            this.browser = browser;
            this.currentEntry = new TrackEntry();
            this.contents = Collections.emptyList();
            if (state == STATE_IDLE) {
                state = STATE_AT_ROOT;
                browser.browserRoot(this);
            } else if (state != STATE_AT_ROOT) {
                pendingState = STATE_AT_ROOT;
                state = STATE_UNDEFINED;
            }
        }
    }
    public void reset() {
        synchronized (lock) {
            // A running request is not cancelled; it is marked stale with an idle follow-up, so
            // its reply is dropped and the browser returns to STATE_IDLE.
            if (state != STATE_IDLE) {
                state = STATE_UNDEFINED;
                pendingState = STATE_IDLE;
            }
            currentEntry = new TrackEntry();
            contents = Collections.emptyList();
        }
    }
    public void setListener(TrackBrowserListener listener) {
        synchronized (lock) {
            this.listener = listener;
            // Calls onReady at once for a listener added after a browse has already completed.
            if (state == STATE_IDLE && currentEntry.isValid()) {
                listener.onReady();
            }
        }
    }
    public TrackEntry getCurrentEntry() {
        return currentEntry;
    }
    @Override
    public void onBrowserRoot(TrackEntry root) {
        synchronized (lock) {
            if (state == STATE_UNDEFINED) {
                processPending();
            } else {
                // Normal path: the root is not shown directly; its contents are requested next.
                pendingEntry = root;
                state = STATE_AT_CHILD;
                browser.contents(pendingEntry, this);
            }
        }
    }
    @Override
    public void onContents(TrackEntry parent, List<TrackEntry> entries) {
        synchronized (lock) {
            if (state == STATE_UNDEFINED) {
                processPending();
            } else {
                // Only here does the browse complete: the pending entry becomes current together
                // with its child list.
                currentEntry = pendingEntry;
                contents = entries;
                state = STATE_IDLE;
                if (listener != null) {
                    listener.onReady();
                }
            }
        }
    }
    @Override
    public void onErrorNoParent(TrackEntry child) {
        synchronized (lock) {
            if (state == STATE_UNDEFINED) {
                processPending();
            } else {
                // On failure the current entry and contents stay as they were; only the state
                // returns to idle.
                state = STATE_IDLE;
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    }
    @Override
    public void onErrorWrongKind(TrackEntry child) {
        synchronized (lock) {
            if (state == STATE_UNDEFINED) {
                processPending();
            } else {
                state = STATE_IDLE;
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    }
    @Override
    public void onParentEntry(TrackEntry child, TrackEntry parent) {
        synchronized (lock) {
            if (state == STATE_UNDEFINED) {
                processPending();
            } else {
                pendingEntry = parent;
                state = STATE_AT_CHILD;
                browser.contents(pendingEntry, this);
            }
        }
    }

    public interface TrackBrowserListener {
        void onError();
        void onReady();
    }
}
