/*
 * Unloads a track entry; Callback has one success method and no error method.
 */
package de.valrovik.domain.interactor.track;

import androidx.annotation.NonNull;

import de.valrovik.domain.entity.track.TrackEntry;

public interface UnloadTrack
{
    void unloadTrack(@NonNull TrackEntry entry, @NonNull Callback callback);
    
    interface Callback
    {
        void onTrackUnloaded(@NonNull TrackEntry entry);
    }
}
