/*
 * Typed view of the arguments the map fragment receives through Navigation. The only way to build
 * one is fromBundle, which copies the four known keys into a private map and fills absent ones
 * with defaults; the getters read back from that map. equals, hashCode and toString all use the
 * same four values, so instances built from bundles with equal contents compare equal.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.info.Poi;

import java.io.Serializable;
import java.util.HashMap;

public class MapFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name; after fromBundle it always holds all four keys.
   */
  private final HashMap values = new HashMap();

  private MapFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static MapFragmentArgs fromBundle(@NonNull Bundle bundle) {
    MapFragmentArgs __result = new MapFragmentArgs();
    // The bundle needs the app's class loader to unparcel app types such as Poi and TrackEntry.
    bundle.setClassLoader(MapFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("map_command")) {
      int mapCommand;
      mapCommand = bundle.getInt("map_command");
      __result.values.put("map_command", mapCommand);
    } else {
      // An absent map command becomes -1; getMapCommand unboxes the stored value, which this
      // default guarantees is present.
      __result.values.put("map_command", -1);
    }
    if (bundle.containsKey("poi")) {
      Poi poi;
      // Run-time check that the type can travel in a bundle; if Poi were neither Parcelable nor
      // Serializable, reading the key would throw UnsupportedOperationException instead of
      // casting.
      if (Parcelable.class.isAssignableFrom(Poi.class) || Serializable.class.isAssignableFrom(Poi.class)) {
        poi = (Poi) bundle.get("poi");
      } else {
        throw new UnsupportedOperationException(Poi.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      __result.values.put("poi", poi);
    } else {
      // A missing poi, track or intent is stored as null, so those getters return null rather than
      // failing.
      __result.values.put("poi", null);
    }
    if (bundle.containsKey("track")) {
      TrackEntry track;
      if (Parcelable.class.isAssignableFrom(TrackEntry.class) || Serializable.class.isAssignableFrom(TrackEntry.class)) {
        track = (TrackEntry) bundle.get("track");
      } else {
        throw new UnsupportedOperationException(TrackEntry.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      __result.values.put("track", track);
    } else {
      __result.values.put("track", null);
    }
    if (bundle.containsKey("intent")) {
      Intent intent;
      if (Parcelable.class.isAssignableFrom(Intent.class) || Serializable.class.isAssignableFrom(Intent.class)) {
        intent = (Intent) bundle.get("intent");
      } else {
        throw new UnsupportedOperationException(Intent.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      __result.values.put("intent", intent);
    } else {
      __result.values.put("intent", null);
    }
    return __result;
  }

  @Nullable
  public Intent getIntent() {
    return (Intent) values.get("intent");
  }

  @SuppressWarnings("unchecked")
  public int getMapCommand() {
    return (int) values.get("map_command");
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public Poi getPoi() {
    return (Poi) values.get("poi");
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public TrackEntry getTrack() {
    return (TrackEntry) values.get("track");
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
    MapFragmentArgs that = (MapFragmentArgs) object;
    // Because fromBundle stores every key, these presence checks always match for instances it
    // builds; the value comparisons decide equality.
    if (values.containsKey("map_command") != that.values.containsKey("map_command")) {
      return false;
    }
    if (getMapCommand() != that.getMapCommand()) {
      return false;
    }
    if (values.containsKey("poi") != that.values.containsKey("poi")) {
      return false;
    }
    if (getPoi() != null ? !getPoi().equals(that.getPoi()) : that.getPoi() != null) {
      return false;
    }
    if (values.containsKey("track") != that.values.containsKey("track")) {
      return false;
    }
    if (getTrack() != null ? !getTrack().equals(that.getTrack()) : that.getTrack() != null) {
      return false;
    }
    if (values.containsKey("intent") != that.values.containsKey("intent")) {
      return false;
    }
    if (getIntent() != null ? !getIntent().equals(that.getIntent()) : that.getIntent() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // A 31-based fold of the same fields equals compares, with null counting as 0; e.g. map
    // command -1 and all objects null gives 31*1-1=30, then 930, 28830, and finally 893730.
    result = 31 * result + getMapCommand();
    result = 31 * result + (getPoi() != null ? getPoi().hashCode() : 0);
    result = 31 * result + (getTrack() != null ? getTrack().hashCode() : 0);
    result = 31 * result + (getIntent() != null ? getIntent().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "MapFragmentArgs{"
        + "mapCommand=" + getMapCommand()
        + ", poi=" + getPoi()
        + ", track=" + getTrack()
        + ", intent=" + getIntent()
        + "}";
  }
}
