/*
 * Navigation actions leaving the map fragment, each giving an action id and the argument bundle
 * for its destination. Four factories return argument-free ActionOnlyNavDirections;
 * actionShowNearby and actionTrackInfo return small classes that keep their arguments in a private
 * map and convert them to a Bundle in getArguments. Required arguments are checked for null when
 * the direction object is built, and TrackInfoDirections has an optional flag set by a chained
 * call before navigating.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import app.nav.IdRes;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.TrackEntry;

import java.io.Serializable;
import java.util.HashMap;

public class MapFragmentDirections {
  @NonNull
  public static NavDirections actionToFindCity() {
    // These four carry only an action id; the destination receives no arguments.
    return new ActionOnlyNavDirections(IdRes.action_fragment_map_to_fragment_find_city);
  }

  @NonNull
  public static NavDirections actionToFindCategory() {
    return new ActionOnlyNavDirections(IdRes.action_fragment_map_to_fragment_findcategory);
  }

  @NonNull
  public static NavDirections actionToFindName() {
    return new ActionOnlyNavDirections(IdRes.action_fragment_map_to_fragment_findname);
  }

  @NonNull
  public static NavDirections actionToFindTrackCourse() {
    return new ActionOnlyNavDirections(IdRes.action_fragment_map_to_fragment_findtrackcourse);
  }

  @NonNull
  public static ShowNearbyDirections actionShowNearby(@NonNull DirectedCoord position,
      int radius) {
    // A null position fails in the constructor with IllegalArgumentException.
    return new ShowNearbyDirections(position, radius);
  }

  @NonNull
  public static TrackInfoDirections actionTrackInfo(@NonNull TrackEntry track) {
    return new TrackInfoDirections(track);
  }

  public static class ShowNearbyDirections implements NavDirections {
    /**
     * Arguments keyed by name; the constructor always stores both, so position is never null
     * afterwards.
     */
    private final HashMap values = new HashMap();

    @SuppressWarnings("unchecked")
    private ShowNearbyDirections(@NonNull DirectedCoord position, int radius) {
      if (position == null) {
        throw new IllegalArgumentException("Argument \"position\" is marked as non-null but was passed a null value.");
      }
      this.values.put("position", position);
      this.values.put("radius", radius);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public DirectedCoord getPosition() {
      return (DirectedCoord) values.get("position");
    }

    @SuppressWarnings("unchecked")
    public int getRadius() {
      return (int) values.get("radius");
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ShowNearbyDirections that = (ShowNearbyDirections) object;
      if (values.containsKey("position") != that.values.containsKey("position")) {
        return false;
      }
      if (getPosition() != null ? !getPosition().equals(that.getPosition()) : that.getPosition() != null) {
        return false;
      }
      if (values.containsKey("radius") != that.values.containsKey("radius")) {
        return false;
      }
      if (getRadius() != that.getRadius()) {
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
      result = 31 * result + (getPosition() != null ? getPosition().hashCode() : 0);
      // Folds position, radius and action id with factor 31; a null position would count as 0,
      // though the constructor rules that out.
      result = 31 * result + getRadius();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public int getActionId() {
      return IdRes.action_fragment_map_to_fragment_shownearby;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (values.containsKey("position")) {
        DirectedCoord position = (DirectedCoord) values.get("position");
        // Parcelable is preferred; the null branch lets a null value be stored as a Parcelable
        // entry, and a type that is neither Parcelable nor Serializable throws
        // UnsupportedOperationException when the bundle is built.
        if (Parcelable.class.isAssignableFrom(DirectedCoord.class) || position == null) {
          __result.putParcelable("position", (Parcelable) Parcelable.class.cast(position));
        } else if (Serializable.class.isAssignableFrom(DirectedCoord.class)) {
          __result.putSerializable("position", (Serializable) Serializable.class.cast(position));
        } else {
          throw new UnsupportedOperationException(DirectedCoord.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (values.containsKey("radius")) {
        int radius = (int) values.get("radius");
        __result.putInt("radius", radius);
      }
      return __result;
    }

    @Override
    public String toString() {
      return "ActionFragmentMapToFragmentShownearby(actionId=" + getActionId() + "){"
          + "position=" + getPosition()
          + ", radius=" + getRadius()
          + "}";
    }
  }

  public static class TrackInfoDirections implements NavDirections {
    /**
     * Holds the required track and, only after setLoadButtonEnabled is called, the
     * loadButtonEnabled flag.
     */
    private final HashMap values = new HashMap();

    @SuppressWarnings("unchecked")
    private TrackInfoDirections(@NonNull TrackEntry track) {
      if (track == null) {
        throw new IllegalArgumentException("Argument \"track\" is marked as non-null but was passed a null value.");
      }
      this.values.put("track", track);
    }

    @SuppressWarnings("unchecked")
    public boolean getLoadButtonEnabled() {
      // Defaults to true when the flag was never set.
      return values.containsKey("loadButtonEnabled") ? (Boolean) values.get("loadButtonEnabled") : true;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public TrackEntry getTrack() {
      return (TrackEntry) values.get("track");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public TrackInfoDirections setLoadButtonEnabled(boolean loadButtonEnabled) {
      // Returns this so the flag can be chained onto actionTrackInfo(track) before navigating.
      this.values.put("loadButtonEnabled", loadButtonEnabled);
      return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      TrackInfoDirections that = (TrackInfoDirections) object;
      if (values.containsKey("track") != that.values.containsKey("track")) {
        return false;
      }
      if (getTrack() != null ? !getTrack().equals(that.getTrack()) : that.getTrack() != null) {
        return false;
      }
      // Equality tells an explicitly set flag from the default: setLoadButtonEnabled(true) is not
      // equal to a direction left at the default, though both produce the same bundle. hashCode
      // uses only the effective value, so the two still hash alike.
      if (values.containsKey("loadButtonEnabled") != that.values.containsKey("loadButtonEnabled")) {
        return false;
      }
      if (getLoadButtonEnabled() != that.getLoadButtonEnabled()) {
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
      result = 31 * result + (getLoadButtonEnabled() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public int getActionId() {
      return IdRes.action_fragment_map_to_fragment_trackinfo;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (values.containsKey("track")) {
        TrackEntry track = (TrackEntry) values.get("track");
        if (Parcelable.class.isAssignableFrom(TrackEntry.class) || track == null) {
          __result.putParcelable("track", (Parcelable) Parcelable.class.cast(track));
        } else if (Serializable.class.isAssignableFrom(TrackEntry.class)) {
          __result.putSerializable("track", (Serializable) Serializable.class.cast(track));
        } else {
          throw new UnsupportedOperationException(TrackEntry.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (values.containsKey("loadButtonEnabled")) {
        boolean loadButtonEnabled = (Boolean) values.get("loadButtonEnabled");
        __result.putBoolean("loadButtonEnabled", loadButtonEnabled);
      } else {
        // The default true is written explicitly, so the bundle always contains the key.
        __result.putBoolean("loadButtonEnabled", true);
      }
      return __result;
    }

    @Override
    public String toString() {
      return "ActionFragmentMapToFragmentTrackinfo(actionId=" + getActionId() + "){"
          + "track=" + getTrack()
          + ", loadButtonEnabled=" + getLoadButtonEnabled()
          + "}";
    }
  }
}
