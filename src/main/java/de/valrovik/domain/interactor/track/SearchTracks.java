package de.valrovik.domain.interactor.track;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.SearchHit;

import java.util.List;

public interface SearchTracks
{
    interface Callback
    {
        /**
         * Carries the requestId of the search it answers, so callers can match results to their
         * request and ignore stale ones.
         */
        @UiThread void onSearchResults(int requestId, @NonNull List< SearchHit > results);
    }

    /**
     * Callers should check this before using any of the find methods.
     */
    boolean supportsSearch();
    /** finds tracks in range of the given position.
     *  Result is passed to the callback, not the return value. */
    void findTracksNearBy(int requestId, @NonNull Coord position, int range, @NonNull Callback callback);
    /** finds tracks in range of the given position that match the name.
     *  Result is passed to the callback, not the return value. */
    void findMatchingTracksNearBy(int requestId, @NonNull String name, @NonNull Coord position, int range, @NonNull Callback callback);
    /** finds tracks matching the course.
     *  Result is passed to the callback, not the return value. */
    void findTracksByCourse(int requestId, @NonNull String course, @NonNull Callback callback);
}
