/*
 * Defines browsing of a tree of track entries from the UI thread: each request returns nothing and
 * answers through the given Callback, either with the root entry, an entry's parent or a parent's
 * child list, or with an error for a missing parent or a wrong kind of entry.
 */
package de.valrovik.domain.interactor.track;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import de.valrovik.domain.entity.track.TrackEntry;

import java.util.List;

@SuppressWarnings({"unused", "UnusedReturnValue"
})
public interface BrowseTracks
{
    @UiThread void browserRoot(@NonNull Callback callback);
    @UiThread void contents(@NonNull TrackEntry parentEntry, @NonNull Callback callback);
    @UiThread void parentEntry(@NonNull TrackEntry entry, @NonNull Callback callback);

    interface Callback
    {
        void onParentEntry(@NonNull TrackEntry entry, @NonNull TrackEntry parentEntry);
        void onErrorNoParent(@NonNull TrackEntry entry);
        void onBrowserRoot(@NonNull TrackEntry root);
        void onContents(@NonNull TrackEntry parentEntry, @NonNull List< TrackEntry > contents);
        void onErrorWrongKind(@NonNull TrackEntry trackEntry);
    }
}
