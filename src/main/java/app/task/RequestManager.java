/*
 * Handles listener registration and status refresh for the Reminder interface by running requests
 * against the observer on the executor. addListener records its TrackedRequest in the pending map
 * under the id before registering it with the observer, and refresh runs a one-off status read.
 * Both request types report finish and name events to their listener through the poster. They then
 * pass the same event to the next request in their chain, if one is set.
 */
package app.task;

import android.annotation.SuppressLint;

import app.schedule.api.Reminder;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.track.io.TrackObserver;
import app.update.status.Status;

import java.util.HashMap;
import java.util.Map;

public class RequestManager implements Reminder {
    private final TaskExecutor executor;
    private final MainThreadPoster poster;
    final TrackObserver observer;
    /**
     * Maps an id to its latest TrackedRequest; a second addListener for the same id replaces the
     * earlier entry. Access is synchronized on the map itself.
     */
    final Map<Integer, PendingRequest> pending;

    /**
     * Suppresses the Android lint hint to use a SparseArray for this Integer-keyed map.
     */
    @SuppressLint("UseSparseArrays")
    public RequestManager(TaskExecutor taskExecutor, MainThreadPoster newPoster,
                          TrackObserver newObserver) {
        executor = taskExecutor;
        poster = newPoster;
        observer = newObserver;
        pending = new HashMap<>();
    }

    /**
     * Tracked Request
     */
    abstract class PendingRequest implements Runnable, TrackObserver.TrackObserverCallback {
        private final int id;
        private final Reminder.Listener listener;
        private PendingRequest next;

        public PendingRequest(int id, Listener listener) {
            this.id = id;
            this.listener = listener;
            next = null;
        }

        /**
         * Start events are dropped, so a request reports only finish events, through onFrequency,
         * and name events.
         */
        @Override
        public void onStarted(Status status) {
            // Ignore
        }

        @Override
        public void onFinished(final Status status) {
            poster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFrequency(id, status);
                }
            });

            if (next != null) {
                next.onFinished(status);
            }
        }

        @Override
        public void onNamed(final String category, final String tag) {
            poster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(id, category, tag);
                }
            });

            if (next != null) {
                next.onNamed(category, tag);
            }
        }
    }

    @Override
    public void addListener(int id, Listener listener) {
        executor.execute(new TrackedRequest(this, id, listener, id));
    }

    /**
     * 追踪下载进度的请求
     */
    static class TrackedRequest extends PendingRequest {
        final RequestManager owner;
        final int key;

        TrackedRequest(RequestManager owner, int progressId, Listener listener, int key) {
            owner.super(progressId, listener);
            this.owner = owner;
            this.key = key;
        }

        @Override
        public void run() {
            // The entry is stored before observer.addListener, so it is already in the map when
            // the observer starts calling back.
            synchronized (owner.pending) {
                owner.pending.put(key, this);
            }
            owner.observer.addListener(this);
        }
    }

    /**
     * 已追踪下载进度的请求
     */
    static class RefreshRequest extends PendingRequest {
        final RequestManager owner;

        RefreshRequest(RequestManager owner, int progressId, Listener listener) {
            owner.super(progressId, listener);
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.observer.readStatus(this);
        }
    }

    @Override
    public void refresh(int progressId, Listener listener) {
        executor.execute(new RefreshRequest(this, progressId, listener));
    }
}
