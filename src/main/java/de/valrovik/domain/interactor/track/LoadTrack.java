/*
 * Loading a track entry returns nothing; its outcome reaches Callback either as loaded or as one
 * of three errors: load failure, wrong kind, or not found.
 */
package de.valrovik.domain.interactor.track;

import androidx.annotation.NonNull;

import de.valrovik.domain.entity.track.TrackEntry;

@SuppressWarnings("unused")
public interface LoadTrack
{
    /**
     * Load a track.
     * @param entry the track to be loaded
     */
    void loadTrack(@NonNull TrackEntry entry, @NonNull Callback callback);

    interface Callback
    {
        void onTrackLoaded(@NonNull TrackEntry entry);
        void onErrorLoadFailure(@NonNull TrackEntry entry);
        void onErrorWrongKind(@NonNull TrackEntry entry);
        void onErrorNotFound(@NonNull TrackEntry entry);
    }
}
