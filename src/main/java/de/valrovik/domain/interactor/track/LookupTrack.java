package de.valrovik.domain.interactor.track;

import androidx.annotation.NonNull;

import de.valrovik.domain.entity.track.TrackEntry;

public interface LookupTrack
{
    interface Callback
    {
        void onTrackEntry(@NonNull String path, @NonNull TrackEntry entry);

        void onErrorNotFound(@NonNull String path);
    }
}
