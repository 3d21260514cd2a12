/*
 * Builds the navigation action from a track-browsing screen to a track-info screen.
 * actionToTrackInfo wraps a required TrackEntry in an ActionTrackbrowseToTrackInfoFragment, and
 * the navigation library reads that action through getActionId and getArguments. The action keeps
 * its values in a private map. No method here stores loadButtonEnabled, so it reads as true both
 * from isLoadButtonEnabled and in the built Bundle.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import app.nav.IdRes;

import de.valrovik.domain.entity.track.TrackEntry;

import java.io.Serializable;
import java.util.HashMap;

public class TrackBrowseFragmentDirections {
  @NonNull
  public static ActionTrackbrowseToTrackInfoFragment actionToTrackInfo(@NonNull
      TrackEntry track) {
    return new ActionTrackbrowseToTrackInfoFragment(track);
  }

  public static class ActionTrackbrowseToTrackInfoFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionTrackbrowseToTrackInfoFragment(@NonNull TrackEntry track) {
      // Rejects null at creation, so a caller that ignores @NonNull fails here and not later when
      // the Bundle is built.
      if (track == null) {
        throw new IllegalArgumentException("Argument \"track\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("track", track);
    }

    @SuppressWarnings("unchecked")
    public boolean isLoadButtonEnabled() {
      // A missing key yields the default true.
      return arguments.containsKey("loadButtonEnabled") ? (boolean) arguments.get("loadButtonEnabled") : true;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public TrackEntry getTrack() {
      return (TrackEntry) arguments.get("track");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionTrackbrowseToTrackInfoFragment that = (ActionTrackbrowseToTrackInfoFragment) object;
      if (arguments.containsKey("track") != that.arguments.containsKey("track")) {
        return false;
      }
      if (getTrack() != null ? !getTrack().equals(that.getTrack()) : that.getTrack() != null) {
        return false;
      }
      if (arguments.containsKey("loadButtonEnabled") != that.arguments.containsKey("loadButtonEnabled")) {
        return false;
      }
      if (isLoadButtonEnabled() != that.isLoadButtonEnabled()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getTrack() != null ? getTrack().hashCode() : 0);
      // A boolean adds 1 or 0. With the default true, this adds 1 after the track hash is
      // multiplied by 31.
      result = 31 * result + (isLoadButtonEnabled() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public int getActionId() {
      return IdRes.action_fragment_trackbrowse_to_trackInfoFragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("track")) {
        TrackEntry track = (TrackEntry) arguments.get("track");
        // Parcelable is tried before Serializable. A null track would also take this branch, but
        // the constructor already rejects null.
        if (Parcelable.class.isAssignableFrom(TrackEntry.class) || track == null) {
          __result.putParcelable("track", (Parcelable) Parcelable.class.cast(track));
        } else if (Serializable.class.isAssignableFrom(TrackEntry.class)) {
          __result.putSerializable("track", (Serializable) Serializable.class.cast(track));
        } else {
          throw new UnsupportedOperationException(TrackEntry.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (arguments.containsKey("loadButtonEnabled")) {
        boolean loadButtonEnabled = (boolean) arguments.get("loadButtonEnabled");
        __result.putBoolean("loadButtonEnabled", loadButtonEnabled);
      } else {
        // Writes the default explicitly, so the receiving screen always finds the key in the
        // Bundle.
        __result.putBoolean("loadButtonEnabled", true);
      }
      return __result;
    }

    @Override
    public String toString() {
      return "ActionFragmentTrackbrowseToTrackInfoFragment(actionId=" + getActionId() + "){"
          + "track=" + getTrack()
          + ", loadButtonEnabled=" + isLoadButtonEnabled()
          + "}";
    }
  }
}
