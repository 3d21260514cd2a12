/*
 * Unpacks the navigation arguments for a nearby screen from a Bundle: a required, non-null
 * DirectedCoord "position" and a required int "radius". fromBundle checks both and stores them in
 * a private map, the getters read them back with casts, and equals, hashCode and toString are
 * built from the two values. A missing radius has no default and makes fromBundle throw.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import de.valrovik.domain.entity.pos.DirectedCoord;

import java.io.Serializable;
import java.util.HashMap;

public class ShowNearByFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private ShowNearByFragmentArgs() {
  }

  @NonNull
  public static ShowNearByFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ShowNearByFragmentArgs __result = new ShowNearByFragmentArgs();

    // Uses this class's loader so the bundle can rebuild the DirectedCoord from its stored form.
    bundle.setClassLoader(ShowNearByFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("position")) {
      // The test is on the class, not the value, so every call takes the same branch.
      if (Parcelable.class.isAssignableFrom(DirectedCoord.class)
          || Serializable.class.isAssignableFrom(DirectedCoord.class)) {
        // The key may be present but hold null, which is rejected just below.
        DirectedCoord position = (DirectedCoord) bundle.get("position");
        if (position == null) {
          throw new IllegalArgumentException("Argument \"position\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("position", position);
      } else {
        throw new UnsupportedOperationException(DirectedCoord.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      throw new IllegalArgumentException("Required argument \"position\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("radius")) {
      // Bundle.getInt returns 0 when the stored value is not an int, so a wrongly typed radius
      // reads as 0 instead of failing.
      int radius = bundle.getInt("radius");
      __result.arguments.put("radius", radius);
    } else {
      throw new IllegalArgumentException("Required argument \"radius\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public DirectedCoord getPosition() {
    return (DirectedCoord) arguments.get("position");
  }

  @SuppressWarnings("unchecked")
  public int getRadius() {
    // fromBundle throws unless radius was stored, so this unboxing cannot meet null.
    return (int) arguments.get("radius");
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    ShowNearByFragmentArgs that = (ShowNearByFragmentArgs) object;
    if (arguments.containsKey("position") != that.arguments.containsKey("position")) {
      return false;
    }
    if (getPosition() != null ? !getPosition().equals(that.getPosition()) : that.getPosition() != null) {
      return false;
    }
    if (arguments.containsKey("radius") != that.arguments.containsKey("radius")) {
      return false;
    }
    if (getRadius() != that.getRadius()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getPosition() != null ? getPosition().hashCode() : 0);
    // Example: a position hash of 10 and a radius of 500 give 31 * (31 + 10) + 500 = 1771.
    result = 31 * result + getRadius();
    return result;
  }

  @Override
  public String toString() {
    return "ShowNearByFragmentArgs{"
        + "position=" + getPosition()
        + ", radius=" + getRadius()
        + "}";
  }
}
