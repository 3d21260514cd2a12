/*
 * Builds navigation directions for three global actions, each a NavDirections class created
 * through a static factory. Each class keeps its arguments in a private raw HashMap keyed by
 * argument name. Setters store into it, getters read it and fall back to a default when a key is
 * absent, and getArguments copies the map into a Bundle for the navigation library. equals and
 * hashCode compare both which keys are present and their values, and each class reports a fixed
 * action id from R.id.
 */
package app.nav;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.info.Poi;

import java.io.Serializable;
import java.util.HashMap;

public class AppNavDirections {

    /**
     * Returns directions with no arguments set, so getArguments yields map_command -1 and null
     * poi, track and intent.
     */
    @NonNull
    public static ActionMap actionMap() {
        return new ActionMap();
    }

    /**
     * The poi is required; a null reaches the constructor, which throws IllegalArgumentException,
     * because the annotation checks nothing at run time.
     */
    @NonNull
    public static ActionPoiinfo actionPoiinfo(@NonNull Poi poi) {
        return new ActionPoiinfo(poi);
    }

    /**
     * Same rule as actionPoiinfo, here for the required track.
     */
    @NonNull
    public static ActionTrackinfo actionTrackinfo(@NonNull TrackEntry track) {
        return new ActionTrackinfo(track);
    }

    /**
     * Directions to the map destination with four optional arguments: intent, map command, poi and
     * track. Each setter returns this, so calls chain.
     */
    public static class ActionMap implements NavDirections {
        /**
         * Raw map from argument name to value; a key set to null counts as present, which equals
         * notices even though the getters return the same null.
         */
        private final HashMap arguments = new HashMap();

        private ActionMap() {
        }

        /**
         * Stores the key even for null, which marks intent as present.
         */
        @NonNull
        public ActionMap setIntent(@Nullable Intent intent) {
            arguments.put("intent", intent);
            return this;
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public Intent getIntent() {
            return (Intent)arguments.get("intent");
        }

        @SuppressWarnings("unchecked")
        public int getMapCommand() {
            // An unset map command reads as -1; the stored Integer is unboxed by the cast.
            return arguments.containsKey("map_command") ? (int)arguments.get("map_command") : -1;
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public Poi getPoi() {
            // Null both when unset and when set to null.
            return (Poi)arguments.get("poi");
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public TrackEntry getTrack() {
            return (TrackEntry)arguments.get("track");
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionMap setMapCommand(int mapCommand) {
            // Boxed as an Integer in the raw map; getMapCommand and getArguments unbox it.
            arguments.put("map_command", mapCommand);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionMap setPoi(@Nullable Poi poi) {
            arguments.put("poi", poi);
            return this;
        }

        @Override
        public int getActionId() {
            // Fixed id of the global map action; equals and hashCode both include it.
            return R.id.action_global_fragment_map;
        }

        @SuppressWarnings("unchecked")
        @Override
        @NonNull
        public Bundle getArguments() {
            // Writes all four keys on every call: map_command as an int, -1 if unset, and each
            // object argument either as the stored value or as null when unset.
            Bundle __outBundle = new Bundle();
            if (arguments.containsKey("map_command")) {
                int mapCommand = (int)arguments.get("map_command");
                __outBundle.putInt("map_command", mapCommand);
            } else {
                __outBundle.putInt("map_command", -1);
            }
            if (arguments.containsKey("poi")) {
                Poi poi = (Poi)arguments.get("poi");
                // The test is on the declared class Poi, not on the runtime value; a null value
                // also takes the Parcelable branch, where casting null succeeds. Only when Poi is
                // neither Parcelable nor Serializable does a non-null value throw.
                if (Parcelable.class.isAssignableFrom(Poi.class)
                        || poi == null) {
                    __outBundle.putParcelable("poi", Parcelable.class.cast(poi));
                } else if (Serializable.class.isAssignableFrom(Poi.class)) {
                    __outBundle.putSerializable("poi", Serializable.class.cast(poi));
                } else {
                    throw new UnsupportedOperationException(Poi.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            } else {
                // An unset poi is still written as a key with a null value, so the receiver finds
                // the key present.
                __outBundle.putSerializable("poi", null);
            }
            if (arguments.containsKey("track")) {
                TrackEntry track = (TrackEntry)arguments.get("track");
                if (Parcelable.class.isAssignableFrom(TrackEntry.class)
                        || track == null) {
                    __outBundle.putParcelable("track", Parcelable.class.cast(track));
                } else if (Serializable.class.isAssignableFrom(TrackEntry.class)) {
                    __outBundle.putSerializable("track", Serializable.class.cast(track));
                } else {
                    throw new UnsupportedOperationException(TrackEntry.class
                            .getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            } else {
                __outBundle.putSerializable("track", null);
            }
            if (arguments.containsKey("intent")) {
                Intent intent = (Intent)arguments.get("intent");
                // Intent is Parcelable in the Android framework, so this branch is the one taken
                // for intent.
                if (Parcelable.class.isAssignableFrom(Intent.class)
                        || intent == null) {
                    __outBundle.putParcelable("intent", Parcelable.class.cast(intent));
                } else if (Serializable.class.isAssignableFrom(Intent.class)) {
                    __outBundle.putSerializable("intent", Serializable.class.cast(intent));
                } else {
                    throw new UnsupportedOperationException(Intent.class.getName()
                            + " must implement Parcelable or Serializable or must be an Enum.");
                }
            } else {
                __outBundle.putSerializable("intent", null);
            }
            return __outBundle;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionMap setTrack(@Nullable TrackEntry track) {
            arguments.put("track", track);
            return this;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over the getter values, with int overflow wrapping. For
            // a fresh ActionMap: 1, then 31*1-1=30, then 930, 28830 and 893730 for the three null
            // objects, then 31*893730 plus the action id.
            int __result = 1;
            __result = 31 * __result + getMapCommand();
            __result = 31 * __result + (getPoi() != null ? getPoi().hashCode() : 0);
            __result = 31 * __result + (getTrack() != null ? getTrack().hashCode() : 0);
            __result = 31 * __result + (getIntent() != null ? getIntent().hashCode() : 0);
            __result = 31 * __result + getActionId();
            return __result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public String toString() {
            // The label names the global map action rather than the class.
            return "ActionGlobalFragmentMap(actionId=" + getActionId() + "){"
                   + "mapCommand=" + getMapCommand()
                   + ", poi=" + getPoi()
                   + ", track=" + getTrack()
                   + ", intent=" + getIntent()
                   + "}";
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            // Key presence is compared before values, so an ActionMap given setMapCommand(-1) is
            // not equal to a fresh one even though both getters return -1; their hash codes still
            // match, which the equals contract allows.
            ActionMap that = (ActionMap)obj;
            // check for property "map_command"
            if (arguments.containsKey("map_command") != that.arguments.containsKey("map_command")) {
                return false;
            }
            if (getMapCommand() != that.getMapCommand()) {
                return false;
            }
            // check for property "poi"
            if (arguments.containsKey("poi") != that.arguments.containsKey("poi")) {
                return false;
            }
            if (getPoi() != null ? !getPoi().equals(that.getPoi()) : that.getPoi() != null) {
                return false;
            }
            // check for property "track"
            if (arguments.containsKey("track") != that.arguments.containsKey("track")) {
                return false;
            }
            if (getTrack() != null ? !getTrack().equals(that.getTrack()) : that.getTrack() != null) {
                return false;
            }
            // check for property "intent"
            if (arguments.containsKey("intent") != that.arguments.containsKey("intent")) {
                return false;
            }
            if (getIntent() != null ? !getIntent().equals(that.getIntent()) : that.getIntent() != null) {
                return false;
            }
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

    }

    /**
     * Directions to the poi info destination; poi is required and titleStringId is optional with
     * default -1.
     */
    public static class ActionPoiinfo implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ActionPoiinfo(@NonNull Poi poi) {
            // Run-time null check, since @NonNull alone enforces nothing.
            if (poi == null) {
                throw new IllegalArgumentException("Argument \"poi\" is marked as non-null but was passed a null value.");
            }
            arguments.put("poi", poi);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionPoiinfo setTitleStringId(int titleStringId) {
            // Boxed as an Integer; getTitleStringId and getArguments unbox it.
            arguments.put("titleStringId", titleStringId);
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        @NonNull
        public Bundle getArguments() {
            Bundle __outBundle = new Bundle();
            // The constructor always stores poi and no method removes it, so this branch always
            // runs.
            if (arguments.containsKey("poi")) {
                Poi poi = (Poi)arguments.get("poi");
                // Same declared-class test as in ActionMap.getArguments.
                if (Parcelable.class.isAssignableFrom(Poi.class)
                        || poi == null) {
                    __outBundle.putParcelable("poi", Parcelable.class.cast(poi));
                } else if (Serializable.class.isAssignableFrom(Poi.class)) {
                    __outBundle.putSerializable("poi", Serializable.class.cast(poi));
                } else {
                    throw new UnsupportedOperationException(Poi.class.getName()
                            + " must implement Parcelable or Serializable or must be an Enum.");
                }
            }
            if (arguments.containsKey("titleStringId")) {
                int titleStringId = (int)arguments.get("titleStringId");
                __outBundle.putInt("titleStringId", titleStringId);
            } else {
                // An unset title id is written as -1, matching getTitleStringId.
                __outBundle.putInt("titleStringId", -1);
            }
            return __outBundle;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public Poi getPoi() {
            return (Poi)arguments.get("poi");
        }

        @SuppressWarnings("unchecked")
        public int getTitleStringId() {
            return arguments.containsKey("titleStringId") ? (int)arguments.get("titleStringId") : -1;
        }

        @Override
        public int hashCode() {
            int __result = 1;
            __result = 31 * __result + (getPoi() != null ? getPoi().hashCode() : 0);
            // As in ActionMap, an unset title id and an explicit -1 hash alike, while equals tells
            // them apart by key presence.
            __result = 31 * __result + getTitleStringId();
            __result = 31 * __result + getActionId();
            return __result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public String toString() {
            // The label names the global poi info action rather than the class.
            return "ActionGlobalFragmentPoiinfo(actionId=" + getActionId() + "){"
                   + "poi=" + getPoi()
                   + ", titleStringId=" + getTitleStringId()
                   + "}";
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ActionPoiinfo that = (ActionPoiinfo)obj;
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
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        @Override
        public int getActionId() {
            // Fixed id of the global poi info action, part of equals and hashCode.
            return R.id.action_global_fragment_poiinfo;
        }

    }

    /**
     * Directions to the track info destination; track is required and loadButtonEnabled defaults
     * to true.
     */
    public static class ActionTrackinfo implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ActionTrackinfo(@NonNull TrackEntry track) {
            if (track == null) {
                throw new IllegalArgumentException("Argument \"track\" is marked as non-null but was passed a null value.");
            }
            arguments.put("track", track);
        }

        @SuppressWarnings("unchecked")
        public boolean isLoadButtonEnabled() {
            // An absent key reads as true; a stored Boolean is unboxed by the cast.
            return arguments.containsKey("loadButtonEnabled") ? (boolean)arguments.get("loadButtonEnabled") : true;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public TrackEntry getTrack() {
            return (TrackEntry)arguments.get("track");
        }

        @Override
        public int hashCode() {
            int __result = 1;
            __result = 31 * __result + (getTrack() != null ? getTrack().hashCode() : 0);
            // The flag adds 1 for true and 0 for false.
            __result = 31 * __result + (isLoadButtonEnabled() ? 1 : 0);
            __result = 31 * __result + getActionId();
            return __result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public String toString() {
            return "ActionGlobalFragmentTrackinfo(actionId=" + getActionId() + "){"
                   + "track=" + getTrack()
                   + ", loadButtonEnabled=" + isLoadButtonEnabled()
                   + "}";
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ActionTrackinfo that = (ActionTrackinfo)obj;
            if (arguments.containsKey("track") != that.arguments.containsKey("track")) {
                return false;
            }
            if (getTrack() != null ?
                !getTrack().equals(that.getTrack()) :
                that.getTrack() != null) {
                return false;
            }
            // Presence of the flag key is compared separately from its value.
            if (arguments.containsKey("loadButtonEnabled")
                != that.arguments.containsKey("loadButtonEnabled")) {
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

        @SuppressWarnings("unchecked")
        @Override
        @NonNull
        public Bundle getArguments() {
            Bundle __outBundle = new Bundle();
            // Always true here, because the constructor stores track and nothing removes it.
            if (arguments.containsKey("track")) {
                TrackEntry track = (TrackEntry)arguments.get("track");
                if (Parcelable.class.isAssignableFrom(TrackEntry.class)
                        || track == null) {
                    __outBundle.putParcelable("track", Parcelable.class.cast(track));
                } else if (Serializable.class.isAssignableFrom(TrackEntry.class)) {
                    __outBundle.putSerializable("track", Serializable.class.cast(track));
                } else {
                    throw new UnsupportedOperationException(TrackEntry.class.getName()
                            + " must implement Parcelable or Serializable or must be an Enum.");
                }
            }
            if (arguments.containsKey("loadButtonEnabled")) {
                boolean loadButtonEnabled = (boolean)arguments.get("loadButtonEnabled");
                __outBundle.putBoolean("loadButtonEnabled", loadButtonEnabled);
            } else {
                // The default true is written explicitly so the receiver sees the same value as
                // isLoadButtonEnabled.
                __outBundle.putBoolean("loadButtonEnabled", true);
            }
            return __outBundle;
        }

        @Override
        public int getActionId() {
            // Fixed id of the global track info action, part of equals and hashCode.
            return R.id.action_global_fragment_trackinfo;
        }

    }
}
