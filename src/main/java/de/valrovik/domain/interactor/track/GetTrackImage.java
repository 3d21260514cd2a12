package de.valrovik.domain.interactor.track;

import androidx.annotation.NonNull;

import de.valrovik.domain.entity.track.Image;
import de.valrovik.domain.entity.track.TrackEntry;

public interface GetTrackImage
{
    interface Callback
    {
        void onTrackImage(@NonNull TrackEntry entry, @NonNull Image image);

        void onErrorNotFound(@NonNull TrackEntry entry);

        void onErrorWrongKind(@NonNull TrackEntry entry);
    }
}
