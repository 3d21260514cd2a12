/*
 * Saves the last loaded track and its match direction and multi flag in private SharedPreferences.
 * The entry is discarded when older than the storage limit. TrackManager writes through setEntry
 * on load and unload and through updateMatch on match changes. All writes go through a
 * SharedPreferences editor with apply.
 */
package de.valrovik.lib.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.app.AppHolders;

public class TrackPersistence {

    private static final String KEY_BACKWARDS = "backwards";
    private static final String KEY_MULTIMATCH = "multimatch";
    private static final String KEY_TIMESTAMP = "time";
    private static final String KEY_ENTRY_ID = "entry:id";
    private static final String KEY_ENTRY_NAME = "entry:name";
    private static final String KEY_ENTRY_PARENT = "entry:parent";
    private static final String KEY_ENTRY_LEAF = "entry:leaf";
    /**
     * Three days in milliseconds, which is 259,200,000.
     */
    private static final long MAX_STORAGE_TIME = DateUtils.DAY_IN_MILLIS * 3L;
    private final SharedPreferences prefs;
    private TrackEntry entry;
    private long timestamp;
    private boolean backwards;
    private boolean multiMatch;
    public TrackPersistence() {
        this.prefs = AppHolders.getAppHolder().getContext().getSharedPreferences("track_persistence", Context.MODE_PRIVATE);
        this.entry = loadEntry();
        this.timestamp = loadTime();
        this.backwards = loadBackwards();
        this.multiMatch = loadMultiMatch();
        // Checked only at construction: an entry saved at time t is dropped if the object is
        // created after t plus three days. Dropping it goes through setEntry, which wipes every
        // key.
        if (entry != null && timestamp + MAX_STORAGE_TIME < System.currentTimeMillis()) {
            setEntry(null);
        }
    }
    private boolean loadBackwards() {
        return prefs.getBoolean(KEY_BACKWARDS, false);
    }
    private boolean loadMultiMatch() {
        return prefs.getBoolean(KEY_MULTIMATCH, false);
    }
    private long loadTime() {
        return prefs.getLong(KEY_TIMESTAMP, 0L);
    }
    private TrackEntry loadEntry() {
        // All four entry keys must be present, so a partly written entry reads as no entry, not as
        // one built from defaults.
        if (!prefs.contains(KEY_ENTRY_ID) || !prefs.contains(KEY_ENTRY_PARENT) || !prefs.contains(KEY_ENTRY_NAME) || !prefs.contains(KEY_ENTRY_LEAF)) {
            return null;
        }
        final long trackId = prefs.getLong(KEY_ENTRY_ID, -1L);
        final long parentId = prefs.getLong(KEY_ENTRY_PARENT, -1L);
        final String name = prefs.getString(KEY_ENTRY_NAME, "");
        final boolean leaf = prefs.getBoolean(KEY_ENTRY_LEAF, true);
        return new TrackEntry(trackId, name, parentId, leaf);
    }
    private void saveBackwards(SharedPreferences.Editor editor) {
        editor.putBoolean(KEY_BACKWARDS, backwards);
    }
    private void saveMultiMatch(SharedPreferences.Editor editor) {
        editor.putBoolean(KEY_MULTIMATCH, multiMatch);
    }
    private void saveTime(SharedPreferences.Editor editor) {
        editor.putLong(KEY_TIMESTAMP, timestamp);
    }
    private void saveEntry(SharedPreferences.Editor editor) {
        editor.putLong(KEY_ENTRY_ID, entry.getID());
        editor.putString(KEY_ENTRY_NAME, entry.getName());
        editor.putLong(KEY_ENTRY_PARENT, entry.getParentID());
        editor.putBoolean(KEY_ENTRY_LEAF, entry.isLeaf());
    }
    public TrackEntry getEntry() {
        return entry;
    }
    public boolean hasEntry() {
        return entry != null;
    }
    public boolean isBackwards() {
        return backwards;
    }
    public boolean isMultiMatch() {
        return multiMatch;
    }
    /**
     * A null entry clears the whole file, including the direction and multi flags. A non-null
     * entry writes the entry keys and the timestamp, but not those flags.
     */
    public void setEntry(TrackEntry entry) {
        this.entry = entry;
        this.timestamp = System.currentTimeMillis();
        final SharedPreferences.Editor editor = prefs.edit();
        if (entry == null) {
            editor.clear();
        } else {
            saveEntry(editor);
            saveTime(editor);
        }
        editor.apply();
    }
    public void updateMatch(TrackMatch match) {
        // Writes only when direction or multi kind has changed, so repeated identical results
        // cause no disk writes; each write also renews the timestamp.
        if (match.isBackward() != backwards || match.isMulti() != isMultiMatch()) {
            backwards = match.isBackward();
            multiMatch = match.isMulti();
            timestamp = System.currentTimeMillis();
            final SharedPreferences.Editor editor = prefs.edit();
            saveBackwards(editor);
            saveMultiMatch(editor);
            saveTime(editor);
            editor.apply();
        }
    }
}
