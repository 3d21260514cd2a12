/*
 * Turns layered POI visibility preferences into one flag per type ID. A type's level falls back to
 * its category's level, which falls back to a default level of 1. applyCategories walks the
 * categories and member types from the native PoiProvider and reports every key and value to a
 * PrefsVisitor. load drives it with a PreferenceUpdater that rebuilds the flags and rewrites stale
 * keys, loadLocalized feeds a caller's visitor localized names, and save writes edited
 * CategoryTables back. Listeners hear after load and after type saves.
 */
package de.valrovik.lib;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MapSettings {
	public static interface SettingsChangeListener {
		void onSettingsChanged();
	}

	public static interface PrefsVisitor {
		void onDefault(String key, int defaultValue);

		void onType(int typeId, String name, String key, int value);

		void onCategory(int category, String name, String key, int value);
	}

	/**
	 * Holder class, so the singleton is created on the first getInstance call.
	 */
	private static class SettingsHolder {
		private static final MapSettings INSTANCE = new MapSettings();
    }

    private final PoiProvider poiSource = JNIGlue.getInstance();
    /**
     * Indexed by type ID; true means the type is shown. setFlag grows it on demand.
     */
    private boolean[] flags = new boolean[256];
    private final Set<SettingsChangeListener> listeners = new HashSet<SettingsChangeListener>();

	MapSettings() {
	}

	/*
	 * Returns true if value was changed
	 */
	private boolean putIfChanged(String key, int defVal, int value, SharedPreferences prefs, SharedPreferences.Editor editor) {
		// Writes only when the key already exists and its stored value differs; a value of 2 is
		// never written, and defVal never matters because the key is present.
		boolean isChanged = value != 2 && prefs.contains(key) && prefs.getInt(key, defVal) != value;
		if (isChanged)
			editor.putInt(key, value);
		return isChanged;
	}

	private void clearFlags() {
		Arrays.fill(flags, false);
	}

	private int normalize(int value) {
		// Any non-zero level counts as 1, e.g. 2 becomes 1.
		return value == 0 ? 0 : 1;
	}

	private void applyCategories(SharedPreferences prefs, PrefsVisitor visitor,
			SparseArray<String> categories, SparseArray<String> types) {
		SparseArray<String> allCategories = poiSource.poiCategoryKeys();
		SparseArray<int[]> allTypes = poiSource.poiCategoryMembers();
		SparseArray<String> allTypeKeys = poiSource.poiTypeKeys();

		String key = PrefKeys.getDefaultLevelKey();
		// The default level goes first, then each category before its types; PreferenceUpdater
		// relies on this order to carry levels from one call to the next.
		visitor.onDefault(key, prefs.getInt(key, defaultLevel()));

		for (int i = 0; i < allCategories.size(); ++i) {
			int category = allCategories.keyAt(i);
			String categoryName = allCategories.valueAt(i);
			String maskKey = PrefKeys.categoryKey(categoryName);
			int[] typeIds = allTypes.valueAt(i);

			int categoryValue = getCategoryValue(prefs, categoryName);
            visitor.onCategory(category, categoryName(categories, i), maskKey,
                    prefs.getInt(maskKey, getDefaultValue(prefs)));

			for (int j = 0; j < typeIds.length; ++j) {
				int typeId = typeIds[j];
				String name = typeName(types, typeId);

				String typeKey = PrefKeys.typeKey(allTypeKeys.get(typeId));
				// A type without its own key falls back to its category's normalized value, e.g. a
				// category stored as 0 gives 0 to every one of its types that lacks a key.
				visitor.onType(typeId, name, typeKey, prefs.getInt(typeKey, categoryValue));
               }
           }
       }

	public static MapSettings getInstance() {
		return SettingsHolder.INSTANCE;
	}

	private void notifyListeners() {
		for (SettingsChangeListener listener : listeners)
			listener.onSettingsChanged();
	}

	private String categoryName(SparseArray<String> categories, int i) {
		return categories == null ? null : categories.valueAt(i);
	}

	private String typeName(SparseArray<String> types, int typeId) {
               return types == null ? null : types.get(typeId);
	}

	private void setFlag(int key, int value) {
		// Grows the array so any type ID fits, e.g. ID 300 gives 301 slots; only a value of
		// exactly 1 sets the flag.
		if (key >= flags.length)
			flags = Arrays.copyOf(flags, key + 1);
		flags[key] = value == 1;
	}

	public void addListener(SettingsChangeListener listener) {
		listeners.add(listener);
	}

	public void save(SharedPreferences prefs, CategoryTable currentCategories, CategoryTable currentTypes) {
		// Categories update only preferences; types also update the flags, so listeners are told
		// only then, before the editor is applied.
		if (currentCategories != null || currentTypes != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (currentCategories != null)
				currentCategories.writeTo(editor, null);
			if (currentTypes != null) {
				currentTypes.writeTo(editor, this);
				notifyListeners();
			}
			editor.apply();
		}
	}

	public int getDefaultValue(SharedPreferences prefs) {
           return normalize(prefs.getInt(PrefKeys.getDefaultLevelKey(), defaultLevel()));
       }

	public int defaultLevel() {
           return 1;
       }

	public int getCategoryValue(SharedPreferences prefs, String categoryName) {
           return normalize(prefs.getInt(PrefKeys.categoryKey(categoryName), getDefaultValue(prefs)));
    }

	public boolean[] getFlags() {
		// Returns a copy, so callers cannot change the internal flags.
		return flags.clone();
	}

	public void load(SharedPreferences prefs) {
		PreferenceUpdater preferenceUpdater = new PreferenceUpdater(this, prefs);
		clearFlags();
		applyCategories(prefs, preferenceUpdater, null, null);
		preferenceUpdater.commit();
		notifyListeners();
       }

	public void loadLocalized(SharedPreferences prefs, Locale locale, PrefsVisitor visitor) {
           String loc = locale.toString();
           applyCategories(prefs, visitor, poiSource.poiCategories(loc), poiSource.poiTypes(loc));
    }

	public static class CategoryTable {
		private final SparseArray<String> names;
		private final SparseIntArray values;

		public CategoryTable(int initialCapacity) {
			names = new SparseArray<String>(initialCapacity);
			values = new SparseIntArray(initialCapacity);
               }

		/**
		 * With settings null, only preferences are written; otherwise each entry's key, taken as a
		 * type ID, also sets that flag.
		 */
		private void writeTo(SharedPreferences.Editor editor, MapSettings settings) {
			for (int i = 0; i < names.size(); ++i) {
                   int value = values.valueAt(i);
				editor.putInt(names.valueAt(i), value);
				if (settings != null)
					settings.setFlag(names.keyAt(i), value);
               }
           }

		/**
		 * names and values are filled with the same keys, so writeTo can pair them by position.
		 */
		public void put(int key, String name, int value) {
			names.append(key, name);
			values.append(key, value);
           }
       }

	/**
	 * Visitor used by load: records each type's flag and rewrites category and type keys,
	 * collecting the edits in one editor that commit applies only if something changed.
	 */
	private static class PreferenceUpdater implements PrefsVisitor {
    	private final MapSettings settings;
    	private final SharedPreferences prefs;
    	private final SharedPreferences.Editor editor;
    	private boolean changed;
    	private int defaultLevel;
    	private int categoryLevel;
    	private int defaultFlag;
    	private int categoryFlag;

    	@SuppressLint("CommitPrefEdits")
    	PreferenceUpdater(MapSettings settings, SharedPreferences prefs) {
			this.settings = settings;
			this.prefs = prefs;
			editor = prefs.edit();
			changed = false;
			defaultLevel = categoryLevel = defaultFlag = categoryFlag = settings.defaultLevel();
		}

		@Override
		public void onType(int typeId, String name, String key, int level) {
			changed |= settings.putIfChanged(key, categoryFlag, categoryLevel, prefs, editor);
			settings.setFlag(typeId, level);
		}

		@Override
		public void onDefault(String key, int level) {
			// Migrates the older boolean show-points preference into the default level key when
			// only the former exists; the level passed in was read before this edit, so this pass
			// uses 1 rather than the migrated value.
			if (prefs.contains(PrefKeys.showPointsKey()) && !prefs.contains(key)) {
				int newValue = prefs.getBoolean(PrefKeys.showPointsKey(), PrefKeys.showPointsDefault()) ? 1 : 0;
				editor.putInt(key, newValue);
				changed = true;
			}
			defaultLevel = level;
			defaultFlag = settings.normalize(defaultLevel);
		}

		@Override
		public void onCategory(int category, String name, String key, int level) {
			changed |= settings.putIfChanged(key, defaultFlag, defaultLevel, prefs, editor);
			categoryLevel = level;
			categoryFlag = settings.normalize(categoryLevel);
		}

		public void commit() {
			if (changed)
				editor.apply();
		}
	}
}
