/*
 * Reads the navigation arguments for a point-of-interest screen out of a Bundle into an immutable
 * holder. fromBundle is the only way to build one: it requires a non-null "poi", defaults
 * "titleStringId" to -1 when that key is absent, and stores both in a map that the getters read
 * back. equals, hashCode and toString compare and print these two values.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import de.valrovik.lib.info.Poi;

import java.io.Serializable;
import java.util.HashMap;

public class PoiArguments implements NavArgs {
  private final HashMap arguments = new HashMap();

  private PoiArguments() {
  }

  @NonNull
  public static PoiArguments fromBundle(@NonNull Bundle bundle) {
    PoiArguments __result = new PoiArguments();

    // Uses this class's loader so the bundle can rebuild the Poi object from its stored form.
    bundle.setClassLoader(PoiArguments.class.getClassLoader());
    if (bundle.containsKey("poi")) {
      // The test is on the class, not the value, so every call takes the same branch.
      if (Parcelable.class.isAssignableFrom(Poi.class)
          || Serializable.class.isAssignableFrom(Poi.class)) {
        // The key may be present but hold null, which is rejected just below.
        Poi poi = (Poi) bundle.get("poi");
        if (poi == null) {
          throw new IllegalArgumentException("Argument \"poi\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("poi", poi);
      } else {
        throw new UnsupportedOperationException(Poi.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      throw new IllegalArgumentException("Required argument \"poi\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("titleStringId")) {
      int titleStringId = bundle.getInt("titleStringId");
      __result.arguments.put("titleStringId", titleStringId);
    } else {
      // Storing a default for the absent key means getTitleStringId never unboxes null.
      __result.arguments.put("titleStringId", -1);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Poi getPoi() {
    return (Poi) arguments.get("poi");
  }

  @SuppressWarnings("unchecked")
  public int getTitleStringId() {
    // fromBundle always stores an int under this key, so the unboxing cast cannot meet null.
    return (int) arguments.get("titleStringId");
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    PoiArguments that = (PoiArguments) object;
    if (arguments.containsKey("poi") != that.arguments.containsKey("poi")) {
      return false;
    }
    if (getPoi() != null ? !getPoi().equals(that.getPoi()) : that.getPoi() != null) {
      return false;
    }
    if (arguments.containsKey("titleStringId") != that.arguments.containsKey("titleStringId")) {
      return false;
    }
    if (getTitleStringId() != that.getTitleStringId()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Example: a Poi hash of 5 and a title id of -1 give 31 * (31 + 5) - 1 = 1115.
    result = 31 * result + (getPoi() != null ? getPoi().hashCode() : 0);
    result = 31 * result + getTitleStringId();
    return result;
  }

  @Override
  public String toString() {
    return "POIInfoFragmentArgs{"
        + "poi=" + getPoi()
        + ", titleStringId=" + getTitleStringId()
        + "}";
  }
}
