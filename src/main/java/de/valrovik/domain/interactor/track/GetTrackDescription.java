/*
 * Requests an entry's description in a given locale; the answer arrives through Callback as
 * description content, or as an error for a wrong entry kind or an unsupported locale.
 */
package de.valrovik.domain.interactor.track;

import androidx.annotation.NonNull;

import de.valrovik.domain.entity.track.Content;
import de.valrovik.domain.entity.track.TrackEntry;

public interface GetTrackDescription
{
    interface Callback
    {
        void onTrackDescription(@NonNull TrackEntry entry, @NonNull Content description);
        void onErrorWrongKind(@NonNull TrackEntry entry);
        void onErrorLocaleNotSupported(@NonNull TrackEntry entry, @NonNull String locale);
    }

    void trackDescription(@NonNull TrackEntry entry, @NonNull String locale, @NonNull Callback callback);
}
