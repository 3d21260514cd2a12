package de.valrovik.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.cache.store.ArchiveStore;
import app.cache.store.UpdateStore;
import app.cache.store.source.PrefStore;
import app.cache.store.source.PrefsUpdateStore;
import app.exec.CachedThreadExecutor;
import app.exec.FixedThreadExecutor;
import app.handler.MainThreadExecutor;
import app.http.TransferStatus;
import app.nav.StringResources;
import app.schedule.api.Migrator;
import app.schedule.api.Notifier;
import app.schedule.api.Reminder;
import app.schedule.api.Scheduler;
import app.task.DataManager;
import app.task.DownloadTaskManager;
import app.task.RefreshScheduler;
import app.task.RequestManager;
import app.update.AbstractUpdater;
import app.update.ApplicationUpdate;
import app.update.ApplicationUpdater;
import app.update.DownloadUpdateManager;
import app.update.InternalDatasetUpdate;
import app.update.InternalDatasetUpdater;
import app.update.status.Progress;
import app.update.status.Status;

import de.valrovik.lib.app.DownloadItem;
import de.valrovik.lib.app.LibraryApplication;
import de.valrovik.lib.app.UpdateUrlBuilder;
import de.valrovik.lib.ui.activity.UpdateActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the update settings and the state of the updates of the app (module 1) and of the
 * dataset (module 2); hands the update steps on to each module's updater and reports their
 * results to the listeners.
 */
public class SettingsStore implements Reminder.Listener, Migrator.Listener, Notifier.Listener, Scheduler.Callback {

	public interface UpdateListener {
		void onUpdateRequested(int module);

		void onUpdateStatus(int module, Status status);
	}

	public interface DownloadListener {
		void onDownloaded(int module, String path, String type);

		void onDownloadProgress(int module);
	}

	public interface NetworkListener {
		void onNetworkError();

		void onNoNetwork();

		void onUpdateAvailable(int module, int count);
	}

	public interface SettingsListener {
		void onReady(int module);

		void onDownloaded(int module, String path, String type);

		void onNotReady(int module);
	}

	public interface StatusListener {
		void onStatus(int module, Status status);
	}

	private static final int[] FREQUENCY_VALUES = {
			StringResources.prefUpdateTimesNever,
			StringResources.prefUpdateTimesDaily,
			StringResources.prefUpdateTimesWeekly,
			StringResources.prefUpdateTimesMonthly
	};

	private final SparseArray<Module> modules = new SparseArray<>();
	private final SparseArray<Progress> progresses = new SparseArray<>();
	// per module whether its update is ready, as the settings listeners were told: they hear each change once
	private final SparseBooleanArray ready = new SparseBooleanArray();
	// per update listener the status of each module it was last told: it hears each status once
	private final Map<UpdateListener, SparseArray<Status>> updateListeners = new ConcurrentHashMap<>();
	// per download listener the files handed on to it since it was added: each file once
	private final Map<DownloadListener, Set<String>> downloadListeners = new ConcurrentHashMap<>();
	private final Set<SettingsListener> settingsListeners = new CopyOnWriteArraySet<>();
	private final Set<StatusListener> statusListeners = new CopyOnWriteArraySet<>();
	private Context context;
	private SharedPreferences preferences;
	private NetworkListener networkListener;
	private Scheduler.UpdateFrequency frequency = Scheduler.UpdateFrequency.Never;
	private boolean updatePending;

	/**
	 * The update steps of one module.
	 */
	private static class Module {
		final AbstractUpdater update;
		final Scheduler scheduler;
		final Notifier notifier;
		final Migrator migrator;
		final Reminder reminder;

		Module(AbstractUpdater update, DownloadUpdateManager updater) {
			this.update = update;
			scheduler = new RefreshScheduler(CachedThreadExecutor.getInstance(), FixedThreadExecutor.getInstance(),
					MainThreadExecutor.getInstance(), update);
			notifier = new DownloadTaskManager(CachedThreadExecutor.getInstance(), MainThreadExecutor.getInstance(), updater);
			migrator = new DataManager(CachedThreadExecutor.getInstance(), MainThreadExecutor.getInstance(), updater);
			reminder = new RequestManager(CachedThreadExecutor.getInstance(), MainThreadExecutor.getInstance(), updater);
		}
	}

	/**
	 * Asks each module for its state again; the answers go to all listeners.
	 */
	private void report() {
		for (int i = 0; i < modules.size(); ++i) {
			modules.valueAt(i).reminder.refresh(modules.keyAt(i), this);
		}
	}

	private void notifyStatus(int module, Status status) {
		for (StatusListener listener : statusListeners) {
			listener.onStatus(module, status);
		}
		for (Map.Entry<UpdateListener, SparseArray<Status>> entry : updateListeners.entrySet()) {
			final Status told = entry.getValue().get(module);
			if (told == null || told.getState() != status.getState() || told.getReason() != status.getReason()) {
				entry.getValue().put(module, status);
				entry.getKey().onUpdateStatus(module, status);
			}
		}
		final boolean isReady = status.getState() == Status.State.Verified
				|| status.getState() == Status.State.Installing;
		synchronized (ready) {
			if (ready.indexOfKey(module) >= 0 && ready.get(module) == isReady) {
				return;
			}
			ready.put(module, isReady);
			for (SettingsListener listener : settingsListeners) {
				tellReady(listener, module, isReady);
			}
		}
	}

	private static void tellReady(SettingsListener listener, int module, boolean isReady) {
		if (isReady) {
			listener.onReady(module);
		} else {
			listener.onNotReady(module);
		}
	}

	public void setContext(Context context) {
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Sets up the updates of the app and of its dataset, follows their state and picks up
	 * a download that ended while the app was not running.
	 */
	public void load(LibraryApplication app) {
		final UpdateUrlBuilder urls = app.getUpdateUrls();
		final DownloadItem appInfo = app.getAppInfo();
		final TransferStatus network = app.getTransferStatus();
		final ArchiveStore checks = new PrefStore(context.getSharedPreferences("update_checks", Context.MODE_PRIVATE));
		final UpdateStore tasks = new PrefsUpdateStore(context.getSharedPreferences("update_tasks", Context.MODE_PRIVATE));

		final AbstractUpdater appUpdate = new ApplicationUpdate(urls, appInfo, network, checks);
		modules.put(1, new Module(appUpdate, new ApplicationUpdater(urls, appInfo, network, tasks, context, appUpdate)));
		final AbstractUpdater datasetUpdate = new InternalDatasetUpdate(urls, appInfo, network, checks);
		modules.put(2, new Module(datasetUpdate, new InternalDatasetUpdater(urls, appInfo, network, tasks, context, datasetUpdate)));
		networkListener = app;

		for (int i = 0; i < modules.size(); ++i) {
			modules.valueAt(i).reminder.addListener(modules.keyAt(i), this);
			modules.valueAt(i).notifier.download(modules.keyAt(i), this);
		}
	}

	/**
	 * Reads the update interval and the results of the last update checks.
	 */
	public void load() {
		final String value = preferences.getString(PrefKeys.getUpdateIntervalKey(), PrefKeys.getUpdateIntervalDefault());
		frequency = Scheduler.UpdateFrequency.Never;
		for (Scheduler.UpdateFrequency candidate : Scheduler.UpdateFrequency.values()) {
			if (context.getString(FREQUENCY_VALUES[candidate.ordinal()]).equals(value)) {
				frequency = candidate;
			}
		}
		for (int i = 0; i < modules.size(); ++i) {
			modules.valueAt(i).scheduler.readLastCheck(modules.keyAt(i), this);
		}
	}

	/**
	 * Schedules the update checks at the interval read by {@link #load()}.
	 */
	public void apply() {
		for (int i = 0; i < modules.size(); ++i) {
			modules.valueAt(i).scheduler.scheduleUpdate(modules.keyAt(i), frequency, this);
		}
	}

	public void addUpdateListener(UpdateListener listener) {
		updateListeners.put(listener, new SparseArray<>());
		report();
	}

	public void removeUpdateListener(UpdateListener listener) {
		updateListeners.remove(listener);
	}

	public void addDownloadListener(DownloadListener listener) {
		downloadListeners.put(listener, new HashSet<>());
		report();
	}

	public void removeDownloadListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}

	public void addListener(SettingsListener listener) {
		synchronized (ready) {
			settingsListeners.add(listener);
			for (int i = 0; i < ready.size(); ++i) {
				tellReady(listener, ready.keyAt(i), ready.valueAt(i));
			}
		}
		report();
	}

	public void removeListener(SettingsListener listener) {
		settingsListeners.remove(listener);
	}

	public void addStatusListener(StatusListener listener) {
		statusListeners.add(listener);
		report();
	}

	public void removeStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	/**
	 * The verified update of the module is being installed.
	 */
	public void markVerified(int module) {
		modules.get(module).migrator.startInstall(module, this);
	}

	/**
	 * The update of the module being installed is installed.
	 */
	public void markInstalling(int module) {
		modules.get(module).migrator.finishInstall(module, this);
	}

	/**
	 * The update of the module is done with; the module may be updated again.
	 */
	public void markDone(int module) {
		modules.get(module).notifier.release(module, this);
	}

	/**
	 * Checks for updates of all modules at once.
	 */
	public void checkNow() {
		for (int i = 0; i < modules.size(); ++i) {
			modules.valueAt(i).scheduler.checkUpdate(modules.keyAt(i), this);
		}
	}

	/**
	 * Starts the download of the module's available update.
	 */
	public void requestDownload(int module) {
		modules.get(module).notifier.start(module, this);
	}

	/**
	 * @return whether the verified dataset update was announced and waits for the restart.
	 */
	public boolean isUpdatePending() {
		return updatePending;
	}

	public void markHandled() {
		updatePending = true;
	}

	/**
	 * @return the result of the module's last update check.
	 */
	public Progress getUpdateInfo(int module) {
		return progresses.get(module);
	}

	/**
	 * Hands the downloaded file to the system's installer.
	 */
	public void startInstall(Fragment fragment, String path, String type, int requestCode) {
		final Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(FileProvider.getUriForFile(context,
						context.getString(StringResources.file_provider), new File(path)), type)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * The installer has returned without replacing the app: the downloaded app update is done with.
	 */
	public void onDownloadFinished() {
		markDone(1);
	}

	/**
	 * Opens the update screen.
	 */
	public void startUpdate(Fragment fragment, int requestCode) {
		fragment.startActivityForResult(new Intent(context, UpdateActivity.class), requestCode);
	}

	public void onUpdateFinished() {
		report();
	}

	/**
	 * Every state the module's updater takes; a finished download is verified.
	 */
	@Override
	public void onFrequency(int module, Status status) {
		notifyStatus(module, status);
		if (status.getState() == Status.State.Downloaded) {
			modules.get(module).notifier.download(module, this);
		}
	}

	/**
	 * The downloaded and verified file of the module.
	 */
	@Override
	public void onMessage(int module, String path, String type) {
		for (SettingsListener listener : settingsListeners) {
			listener.onDownloaded(module, path, type);
		}
		for (Map.Entry<DownloadListener, Set<String>> entry : downloadListeners.entrySet()) {
			if (entry.getValue().add(path)) {
				entry.getKey().onDownloaded(module, path, type);
			}
		}
	}

	@Override
	public void onScheduled(int module, Status status) {
		for (DownloadListener listener : downloadListeners.keySet()) {
			listener.onDownloadProgress(module);
		}
	}

	// The states the steps below lead to reach the listeners through onFrequency.

	@Override
	public void onChanged(int module, Status status) {
	}

	@Override
	public void onCancelled(int module, Status status) {
	}

	@Override
	public void onStatus(int module, Status status) {
	}

	@Override
	public void onFinished(int module, Status status) {
	}

	@Override
	public void onProgress(int module, Progress progress) {
		progresses.put(module, progress);
		int count = 0;
		int available = module;
		for (int i = 0; i < modules.size(); ++i) {
			if (modules.valueAt(i).update.isUpdateAvailable()) {
				++count;
				available = modules.keyAt(i);
			}
		}
		networkListener.onUpdateAvailable(available, count);
		if (progress.isTotalKnown() && progress.isComplete()) {
			for (UpdateListener listener : updateListeners.keySet()) {
				listener.onUpdateRequested(module);
			}
		}
		report();
	}

	@Override
	public void onDone(int module) {
		networkListener.onNoNetwork();
	}

	@Override
	public void onError(int module, Exception e) {
		networkListener.onNetworkError();
	}
}
