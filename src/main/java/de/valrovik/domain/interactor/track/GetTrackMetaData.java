package de.valrovik.domain.interactor.track;

import androidx.annotation.NonNull;

import de.valrovik.domain.entity.track.MetaData;
import de.valrovik.domain.entity.track.TrackEntry;

public interface GetTrackMetaData
{
    interface Callback
    {
        void onTrackMetaData(@NonNull TrackEntry entry, @NonNull MetaData data);

        void onErrorWrongKind(@NonNull TrackEntry entry);
    }
}
