/*
 * Tracks the map files found on the device and which one is the active dataset. scan starts a
 * MapFileScanTask that builds a fresh entry list off the main thread and hands it back through
 * onScanFinished, which swaps in the new list and notifies listeners; a listener added after a
 * completed scan is told at once. Entries are keyed from 1 upward, and select marks an entry only
 * once DatasetUtils accepts its file. parkSelection and migrateStoredKey move the stored map file
 * key between two preference keys.
 */
package de.valrovik.lib;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import de.valrovik.lib.app.AppHolders;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapFileManager {
	private final Set<MapFileListener> listeners = new HashSet<MapFileListener>();
	private SparseArray<MapFileEntry> entries = new SparseArray<MapFileEntry>();
	/**
	 * Entry key of the selected file, or -1; scan keys start at 1, so -1 never clashes with a real
	 * entry.
	 */
	private int selectedKey = -1;
	private boolean loaded = false;
	private MapFileScanTask scanTask = null;

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(AppHolders.getAppHolder().getContext());
	}

	/**
	 * Returns the entry key, not the position, of the entry whose file equals the given path, or
	 * -1 when none matches.
	 */
	private int indexOfFile(String name) {
		File file = new File(name);
		for (int i = 0; i < entries.size(); ++i) {
			if (entries.valueAt(i).getFile().equals(file))
				return entries.keyAt(i);
		}
		return -1;
	}

	private void notifyListeners() {
		for (MapFileListener listener : listeners) {
			listener.onChanged();
		}
	}

	/**
	 * Runs on the main thread from the scan task; listeners hear only about completed scans, not
	 * cancelled ones.
	 */
	private void onScanFinished(SparseArray<MapFileEntry> entries, int selectedKey, boolean loaded) {
		this.entries = entries;
		this.selectedKey = selectedKey;
		this.loaded = loaded;
		scanTask = null;
		if (loaded)
			notifyListeners();
	}

	public boolean select(int key) {
		MapFileEntry entry = entries.get(key);
		boolean isSelected = entry != null && entry.isSelected();

		// An entry that is already selected returns true without touching the dataset; if
		// setDataset fails, the old selection stays.
		if (entry != null && !isSelected && DatasetUtils.setDataset(entry.getFile())) {
			MapFileEntry selectedEntry = entries.get(selectedKey);
			if (selectedEntry != null)
				selectedEntry.setSelected(false);
			selectedKey = key;
			entry.setSelected(true);
			isSelected = true;
		}
		return isSelected;
	}

	public boolean selectFile(String key) {
		int i = indexOfFile(key);
		return i >= 0 ? select(i) : false;
	}

	public void addListener(MapFileListener listener) {
		listeners.add(listener);
		if (loaded)
			listener.onChanged();
	}

	public void deselectFile(String key) {
		int i = indexOfFile(key);
		if (i > 0 && i == selectedKey) {
			MapFileEntry entry = entries.get(selectedKey);
			if (entry != null) {
				entry.setSelected(false);
				DatasetUtils.clearDataset();
				selectedKey = -1;
			}
		}
	}

	public void migrateStoredKey() {
		SharedPreferences settings = preferences();
		String oldKey = settings.getString(PrefKeys.parkedMapFileKey(), null);

		if (oldKey != null) {
			settings.edit().putString(PrefKeys.getMapFileKey(), oldKey).remove(PrefKeys.parkedMapFileKey()).apply();
		}
	}

	public MapFileEntry getEntry(int index) {
		return entries.valueAt(index);
	}

	/**
	 * Counts only entries in the default data directory, e.g. with default flags true, false,
	 * true, index 1 returns the third entry; past the last such entry it returns null.
	 */
	public MapFileEntry getSelectableEntry(int index) {
		int selectableIndex = 0;
		for (int i = 0; i < entries.size(); ++i) {
			if (entries.valueAt(i).isDefaultDir()) {
				if (selectableIndex == index)
					return entries.valueAt(i);
				else
					++selectableIndex;
			}
		}
		return null;
	}

	/**
	 * Deselects the file whose path is stored in the preferences; migrateStoredKey later restores
	 * the stored key.
	 */
	public void parkSelection() {
		SharedPreferences settings = preferences();
		String key = settings.getString(PrefKeys.getMapFileKey(), null);
		if (key != null) {
			deselectFile(key);
			// Move the stored key from mapFileKey to parkedMapFileKey
			settings.edit().putString(PrefKeys.parkedMapFileKey(), key).remove(PrefKeys.getMapFileKey()).apply();
		}
	}

	public void removeListener(MapFileListener listener) {
		listeners.remove(listener);
	}

	public int size() {
		return entries.size();
	}

	public int countSelectable() {
		int selectableCount = 0;
		for (int i = 0; i < entries.size(); ++i) {
			if (entries.valueAt(i).isDefaultDir())
				selectableCount++;
		}
		return selectableCount;
	}

	/**
	 * Cancels a running scan first; loaded stays false until the new scan finishes, so addListener
	 * won't report the old list meanwhile.
	 */
	public void scan() {
		if (scanTask != null)
			scanTask.cancel(true);
		loaded = false;
		scanTask = new MapFileScanTask(this);
		scanTask.start();
	}

	public interface MapFileListener {
		void onChanged();
	}

	public static class MapFileEntry {
		private final int key;
		private final File file;
		private boolean selected;
		private final boolean defaultDir;

		public MapFileEntry(int key, File file, boolean selected, boolean defaultDir) {
			this.key = key;
			this.file = file;
			this.selected = selected;
			this.defaultDir = defaultDir;
		}

		private void setSelected(boolean selected) {
			this.selected = selected;
		}

		public int getKey() {
			return key;
		}

		public File getFile() {
			return file;
		}

		public boolean isSelected() {
			return selected;
		}

		public boolean isDefaultDir() {
			return defaultDir;
		}
	}

	/**
	 * Collects entries in its own SparseArray and hands them over only in main-thread callbacks,
	 * so the manager's list is replaced only on the main thread.
	 */
	private static class MapFileScanTask extends AsyncTask<Void, Void, Void> {
		private final MapFileManager owner;
		private final SparseArray<MapFileEntry> entries;
		private int selectedKey;

		public MapFileScanTask(MapFileManager owner) {
			this.owner = owner;
			entries = new SparseArray<MapFileEntry>();
			selectedKey = -1;
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<File> files = DatasetUtils.uniqueDatasets(AppHolders.getAppHolder().getMapFiles());
			File datasetFile = DatasetUtils.hasDataset() ? DatasetUtils.getDatasetPath() : null;
			int i = 1;
			final File mapDir = AppPaths.getDataDir(AppHolders.getAppHolder().getContext());

			for (File f : files) {
				File parent = f.getParentFile();
				// An entry is selectable when its parent is the app data directory, or, if there
				// is no data directory, when it has no parent.
				boolean defaultDir = mapDir == null ? parent == null : mapDir.equals(parent);
				boolean isSelected = f.equals(datasetFile);
				entries.put(i, new MapFileEntry(i, f, isSelected, defaultDir));
				if (isSelected)
					selectedKey = i;
				++i;
				// Checked after each file, so a cancelled scan keeps the entries it made so far.
				if (isCancelled())
					break;
			}
			return null;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void start() {
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
			// named to keep the scan from queuing behind other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				super.execute();
			}
		}

		@Override
		protected void onCancelled(Void result) {
			onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			owner.onScanFinished(entries, selectedKey, true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// a newer scan replaces this one and reports its own entries
			if (owner.scanTask == this)
				owner.onScanFinished(entries, selectedKey, false);
		}
	}
}
