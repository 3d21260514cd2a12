package de.valrovik.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.app.InstallManager;
import de.valrovik.lib.app.UpdateUrlBuilder;
import de.valrovik.lib.map.PlotRenderer;

import app.exec.CachedThreadExecutor;
import app.exec.FixedThreadExecutor;
import app.download.FontInstaller;
import app.download.InternalDatasetInstaller;
import app.download.ResourceFinder;
import app.cache.store.source.PrefsPackageStore;
import app.cache.store.source.PrefsResourceStore;
import app.task.executor.MainThreadPoster;
import app.task.executor.TaskExecutor;
import app.update.entry.Payload;
import app.update.status.Status;
import app.transfer.api.ContentSender;
import app.transfer.api.Resolver;
import app.transfer.api.StateLoader;
import app.transfer.api.Tracker;
import app.transfer.impl.ContentSenderImpl;
import app.transfer.impl.ResolverImpl;
import app.transfer.impl.StateLoaderImpl;
import app.transfer.impl.TrackerImpl;
import app.handler.MainThreadExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Runs the dataset and font setup on a worker thread and reports state and progress to listeners.
 * The stateListeners monitor guards state, error, selectedSource and cancelled. The
 * progressListeners monitor guards progress, sourceKind and sourceName.
 */
public class SetupController implements InstallManager {

    private final static String TAG = SetupController.class.getSimpleName();

    private final Context context;

    // Sources
    private final List<Payload> datasets;

    // State
    private InstallState state;
    /**
     * -1 means no percentage is known. Listeners get onFinished instead of onProgress for any
     * negative value.
     */
    private int progress;
    private Throwable error;

    // Item & Source
    private Payload selectedSource;
    private ItemType sourceKind;
    private String sourceName;
    private boolean cancelled;

    /**
     * Signalled only by cancel and enqueue, and awaited only in awaitUserSelection. It is separate
     * from the worker's own latch, so a user choice cannot release an installer wait.
     */
    private final Latch latch;
    private final Set<StateListener> stateListeners;
    private final Set<ProgressListener> progressListeners;

    /**
     * Standard Constructor.
     * @param context The app context necessary to access resources!
     */
    public SetupController(Context context) {
        this.context = context;
        datasets = new ArrayList<>();
        state = InstallState.PENDING;
        progress = -1;
        error = null;
        selectedSource = null;
        sourceKind = null;
        sourceName = null;
        cancelled = false;
        latch = new Latch();
        stateListeners = new HashSet<>();
        progressListeners = new HashSet<>();
    }

    /**
     * Thread-safe: access to the source selected by a user.
     * @return The selected source or null.
     */
    private Payload getSelectedSource() {
        synchronized (stateListeners) {
            return selectedSource;
        }
    }

    /**
     * Thread-safe: check if the cancel operation has been issued by a user.
     * @return True if the setup was cancelled.
     */
    private boolean isCancelled() {
        synchronized (stateListeners) {
            return cancelled;
        }
    }

    /**
     * Informs all interested listeners about current progress.
     * @param progress Current progress %.
     */
    private void notifyProgress(int progress) {
        synchronized (progressListeners) {
            this.progress = progress;
            for (ProgressListener listener : progressListeners) {
                // A negative value goes out as onFinished. install and uninstall send -1 when they
                // start, so listeners never keep a percentage from an earlier item.
                if (progress < 0) {
                    listener.onFinished(sourceKind, sourceName);
                } else {
                    listener.onProgress(sourceKind, sourceName, progress);
                }
            }
        }
    }

    /**
     * <p>Thread-safe: update state and inform all interested listeners.
     * @param state New state.
     * @param throwable Error causing the state to change.
     */
    private void setState(InstallState state, Throwable throwable) {
        // Listeners are called with the lock held, on whichever thread changed the state. A
        // listener that blocks on another thread needing this lock would stall every state change.
        synchronized (stateListeners) {
            this.state = state;
            this.error = throwable;
            for (StateListener listener : stateListeners) {
                listener.onStateChanged(state, throwable);
            }
        }
    }

    /**
     * <p>Thread-safe: remove a progress listener.
     * @param listener The listener.
     */
    @Override
    public void removeProgressListener(ProgressListener listener) {
        synchronized (progressListeners) {
            progressListeners.remove(listener);
        }
    }

    /**
     * <p>Thread-safe: register for listeners and immediately update with current progress.
     * @param listener The new progress listener.
     */
    @Override
    public void addProgressListener(ProgressListener listener) {
        synchronized (progressListeners) {
            progressListeners.add(listener);
            // Instantly provide current progress!
            final InstallState current = getState();
            // Progress is replayed only during INSTALLING. In any other state a new listener hears
            // nothing until the next notifyProgress.
            if (current == InstallState.INSTALLING) {
                if (progress < 0) {
                    listener.onFinished(sourceKind, sourceName);
                } else {
                    listener.onProgress(sourceKind, sourceName, progress);
                }
            }
        }
    }

    /**
     * <p>Thread-safe: remove a state listener.
     * @param listener Listener for callbacks.
     */
    @Override
    public void removeStateListener(StateListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    /**
     * <p>Thread-safe: add a new state listener and instantly provide last updates.
     * @param listener Listener for callbacks.
     */
    @Override
    public void addStateListener(StateListener listener) {
        synchronized (stateListeners) {
            // The new listener gets the current state and last error at once, so a listener that
            // registers after a failure still sees it.
            stateListeners.add(listener);
            // Instantly provide last error!
            listener.onStateChanged(state, error);
        }
    }

    /**
     * Return a copy of the loaded sources.
     * @return Copy of available source candidates.
     */
    @Override
    public List<Payload> getItems() {
        synchronized (datasets) {
            // The copy is made under the same lock that onSources uses to refill the list, so
            // callers never see a half-replaced list.
            return new ArrayList<>(datasets);
        }
    }

    /**
     * <p>Thread-safe: cancel the setup process while it waits for a user selection.
     */
    @Override
    public void cancel() {
        synchronized (stateListeners) {
            // The call only has an effect while the worker waits for a choice. In any other state
            // nothing changes and the latch is not signalled.
            if (state == InstallState.USERINTERVENTION) {
                selectedSource = null;
                cancelled = true;
                // This releases awaitUserSelection with a null source. Because cancelled is true,
                // the worker then throws InterruptedException and does not report a missing
                // source.
                latch.signal();
            }
        }
    }

    /**
     * Start the setup process in a worker thread.
     */
    @Override
    public void start() {
        // Each call creates and starts a new SetupThread with its own latch and fields.
        new SetupThread().start();
    }

    /**
     * Provide a source and continue.
     * @param source The source selected by a user.
     */
    @Override
    public void enqueue(Payload source) {
        synchronized (stateListeners) {
            if (state == InstallState.USERINTERVENTION) {
                // A null source with cancelled false makes the worker throw FileNotFoundException,
                // which is not treated as a cancel.
                selectedSource = source;
                cancelled = false;
                latch.signal();
            }
        }
    }

    /**
     * <p>Thread-safe: Allows the next setup attempt.
     */
    @Override
    public void clear() {
        synchronized (stateListeners) {
            // Only DONE and FAILED go back to PENDING. Listeners are not told about this reset.
            if (state == InstallState.DONE || state == InstallState.FAILED) {
                state = InstallState.PENDING;
            }
        }
    }

    /**
     * Get installation state.
     * @return The current installation state.
     */
    public InstallState getState() {
        synchronized (stateListeners) {
            return state;
        }
    }

    /**
     * Runs the setup steps one after another. Each asynchronous callback signals the thread's
     * latch while the thread blocks in await. Because of that, callbacks must arrive on other
     * threads, or the wait never ends.
     */
    class SetupThread extends Thread implements SourceCollector.SourcesListener {

        /**
         * All blocking steps of this thread share this one latch, so only one step may be waiting
         * at a time.
         */
        private final Latch latch;
        private UpdateUrlBuilder urls;
        /**
         * Settings access
         */
        SettingsStore store;
        private Tracker datasetTracker;
        private Tracker fontTracker;
        private StateLoader datasetLoader;
        private StateLoader fontLoader;
        private Resolver resolver;
        private ContentSender installer;
        private File datasetFile;
        /**
         * Holds the most recent runTask answer, for the font loader as well as the dataset loader.
         */
        private app.update.entry.InstallState datasetInfo;
        private boolean installedFlag;
        private String localeCode;

        /**
         * Standard Constructor.
         */
        public SetupThread() {
            super(SetupThread.class.getName());
            latch = new Latch();
        }

        /**
         * Installs the font unless it is already installed.
         * @throws FileNotFoundException If there is no font source.
         */
        private void installFont()
                throws FileNotFoundException, InterruptedException {

            if (isInstalled(fontLoader)) {
                return;
            }
            final Payload source = fetchFontSource();
            if (source == null) {
                throw new FileNotFoundException("No font source");
            }

            install(ItemType.FONT, fontTracker, source);

        }

        /**
         * Installs the dataset unless it is already installed; asks the user
         * if there is more than one source or the source can not be downloaded.
         * @throws FileNotFoundException If there is no dataset source.
         */
        private void installDataset()
                throws MapLoadException, FileNotFoundException, InterruptedException {

            if (isInstalled(datasetLoader)) {
                return;
            }
            final List<Payload> sources = fetchDatasetSources();
            final ItemType type = ItemType.DATASET;
            if (sources.isEmpty()) {
                throw new FileNotFoundException("No dataset source");
            }
            // The user must choose when there are several sources, or when the only one is a
            // network source while offline. needsDownload throws MapLoadException for a network
            // source with a negative modification time.
            if (sources.size() > 1 || needsDownload(sources.get(0))) {
                awaitUserSelection(type);
            } else {
                install(type, datasetTracker, sources.get(0));
            }
        }

        /**
         * Collects the available dataset sources and waits until they are known.
         * @return The collected dataset sources.
         * @throws InterruptedException
         */
        private List<Payload> fetchDatasetSources() throws InterruptedException {
            // Get available dataset infos
            final SourceCollector info = new SourceCollector(
                    context,
                    installer,
                    urls,
                    localeCode,
                    this
            );
            info.collect();
            // Blocks until SourceCollector reports a final origin through onSources. It returns
            // the shared datasets list itself, not a copy.
            latch.await();
            return datasets;
        }

        /**
         * @return The bundled font payload or null.
         */
        private Payload fetchFontSource()
                throws InterruptedException {

            final List<Payload> fonts = new ArrayList<>();
            // The callback signals on its first answer whatever the origin. An empty answer leads
            // to null, and installFont turns that into FileNotFoundException.
            installer.findAsset("roboto.zip", new ContentSender.Callback() {
                @Override
                public void onPayloads(Payload.Origin origin, List<Payload> sources) {
                    fonts.addAll(sources);
                    latch.signal();
                }
            });
            latch.await();
            return fonts.isEmpty() ? null : fonts.get(0);

        }

        /**
         * Describes a local file as a payload.
         * @param file The file.
         * @return The payload for the file.
         */
        private Payload fileSource(File file) {

            final Payload.PayloadBuilder builder = new Payload.PayloadBuilder(
                    Payload.Origin.File,
                    file.getAbsolutePath()
            );
            builder.setLength(file.length());
            builder.setLastModified(file.lastModified());
            return builder.build();

        }

        /**
         * Queries the state of a payload and waits for the answer.
         * @param loader The state loader.
         * @return The payload state.
         * @throws InterruptedException
         */
        private app.update.entry.InstallState runTask(StateLoader loader) throws InterruptedException {
            loader.load(0, new StateLoader.Listener() {

                @Override
                public void onState(int code, app.update.entry.InstallState result) {
                    datasetInfo = result;
                    latch.signal();
                }
            });
            latch.await();
            return datasetInfo;
        }

        /**
         * Track progress until completion or failure.
         * @throws InterruptedException Lost signal!
         */
        private void install(ItemType type, Tracker tracker, Payload payload)
                throws InterruptedException {
            synchronized (progressListeners) {
                sourceKind = type;
                sourceName = payload.getPath();
            }
            setState(InstallState.INSTALLING, null);
            // Resets progress, so a listener that registers during this install gets onFinished
            // until the first percentage comes in.
            notifyProgress(-1);
            // Only onDone, onError and onState signal the latch, so the wait below ends only on
            // completion or failure. An onState answer counts as a failure, with the state name as
            // the message.
            tracker.track(0, payload, new Tracker.Listener() {

                @Override
                public void onState(int code, app.update.entry.InstallState result) {
                    // The installation failed
                    setState(InstallState.FAILED, new IllegalStateException(result.name()));
                    latch.signal();
                }

                @Override
                public void onError(int code, Throwable result) {
                    // The installation failed
                    setState(InstallState.FAILED, result);
                    latch.signal();
                }

                @Override
                public void onProgress(int code, int progress) {
                    // Negative tracker progress is dropped, so the last percentage stays in place.
                    if (progress >= 0) {
                        notifyProgress(progress);
                    }
                }

                @Override
                public void onDone(int code) {
                    setState(InstallState.RUNNING, null);
                    latch.signal();
                }
            });
            latch.await();
            // The failure is already set and reported. Rethrowing ends run(), and its catch keeps
            // the existing FAILED state and error.
            if (SetupController.this.getState() == InstallState.FAILED) {
                // the failure is reported: the setup ends here
                throw new IllegalStateException(error);
            }
        }

        /**
         * Helper to check if there is a previously installed dataset.
         * @return True if there is an installed dataset, otherwise false.
         */
        private boolean probeInstalled() {
            // Waits until the store reports resource id 2. Events for other ids do not release the
            // wait.
            final SettingsStore.SettingsListener listener = new SettingsStore.SettingsListener() {

                @Override
                public void onReady(int id) {
                }

                @Override
                public void onDownloaded(int module, String dataLocation, String type) {
                    // Installed dataset available!
                    if (module == 2) {
                        // The stored location is kept so run() can reinstall from that file.
                        installedFlag = true;
                        datasetFile = new File(dataLocation);
                        latch.signal();
                    }
                }

                @Override
                public void onNotReady(int id) {
                    if (id == 2) {
                        installedFlag = false;
                        latch.signal();
                    }
                }
            };
            try {
                store.addListener(listener);
                latch.await();
            } catch (Exception e) {
                // Any exception here, including an interruption, counts as "nothing installed".
                installedFlag = false;
            } finally {
                // The listener is removed on every path, so later store events cannot signal the
                // shared latch.
                store.removeListener(listener);
            }
            return installedFlag;
        }

        /**
         * @param loader The state loader.
         * @return True if the payload is installed.
         * @throws InterruptedException
         */
        private boolean isInstalled(StateLoader loader) throws InterruptedException {
            return runTask(loader) == app.update.entry.InstallState.Installed;
        }

        /**
         * @param loader The state loader.
         * @return True if the payload is installed, installing or uninstalling.
         */
        private boolean isInstallingOrPresent(StateLoader loader) {
            try {
                final app.update.entry.InstallState state = runTask(loader);
                // Installing and Uninstalling also count as present, so an interrupted install or
                // removal is resolved before the new install starts.
                return state == app.update.entry.InstallState.Installed
                        || state == app.update.entry.InstallState.Installing
                        || state == app.update.entry.InstallState.Uninstalling;
            } catch (InterruptedException e) {
                return false;
            }
        }

        /**
         * Run the installing state check task.
         * @return The result of the task.
         */
        private boolean runInstallingCheck() {
            return new InstallingStateTask(this).execute();
        }

        /**
         * Run the verified state check task.
         * @return The result of the task.
         */
        private boolean runVerifyCheck() {
            return new VerifiedStateTask(this).execute();
        }

        /**
         * Check if the chosen payload has to come from the network while there is no connection.
         * @param source The payload that should be available.
         * @return True if the payload is a network source and the device is offline.
         */
        private boolean needsDownload(Payload source) throws MapLoadException {
            if (source.getOrigin() == Payload.Origin.Network) {
                // A network payload with a negative modification time is rejected and aborts the
                // setup with MapLoadException.
                if (source.getLastModified() < 0) {
                    throw new MapLoadException(source.getPath());
                }
                return !AppHolders.getAppHolder()
                        .getTransferStatus()
                        .isOnline();
            }
            return false;
        }

        /**
         * Waits for a user selection and installs the selected source.
         * @param type The item type for notifications
         * @throws FileNotFoundException
         */
        private void awaitUserSelection(ItemType type)
                throws FileNotFoundException, InterruptedException{

            // Wait for user input
            setState(InstallState.USERINTERVENTION, null);
            // This waits on the controller's latch, which only cancel or enqueue signal.
            SetupController.this.latch.await();
            // Process input value
            final Payload source = getSelectedSource();
            // A null source after release means the user cancelled or chose no source. The two
            // cases throw different exceptions, and run() reports them differently.
            if (source == null) {
                if (isCancelled()) {
                    throw new InterruptedException("Setup cancelled");
                } else {
                    throw new FileNotFoundException("No dataset source");
                }
            }

            // The chosen source is always installed with the dataset tracker, whatever type is
            // passed.
            install(type, datasetTracker, source);

        }

        /**
         * Uninstall an existing resource.
         * @param type The resource type.
         * @param resolver The resource resolver.
         * @throws InterruptedException
         */
        private void uninstall(ItemType type, Resolver resolver)
                throws InterruptedException {

            synchronized (progressListeners) {
                sourceKind = type;
            }
            setState(InstallState.UNINSTALLING, null);
            notifyProgress(-1);
            // Same callback pattern as install. Unlike install, a failure is not rethrown here,
            // and the caller goes on with FAILED set.
            resolver.resolve(0, new Resolver.Listener() {

                @Override
                public void onState(int code, app.update.entry.InstallState result) {
                    // The uninstall failed
                    setState(InstallState.FAILED, new IllegalStateException(result.name()));
                    latch.signal();
                }

                @Override
                public void onError(int code, Throwable result) {
                    // The uninstall failed
                    setState(InstallState.FAILED, result);
                    latch.signal();
                }

                @Override
                public void onDone(int code) {
                    setState(InstallState.RUNNING, null);
                    latch.signal();
                }
            });
            latch.await();
        }

        /**
         * Thread-safe: update sources.
         * @param result The new sources.
         */
        @Override
        public void onSources(List<Payload> result) {
            // The list is replaced under the lock, so getItems returns either the old or the new
            // list in full. The signal comes after the lock is released.
            synchronized (datasets) {
                datasets.clear();
                datasets.addAll(result);
            }
            latch.signal();
        }

        @Override
        public void run() {
            // Lowers the priority so setup work does not compete with the UI thread.
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND
            );
            // RUNNING must be set before any step. The catch block uses it to tell a missing
            // source from a failed install.
            setState(InstallState.RUNNING, null);
            try {
                // Initialize static stuff
                AppHolders.getLifecycleHolder().initialize();
                final AppComponents appComponents = AppHolders.getAppHolder();
                urls = appComponents.getUpdateUrls();
                store = appComponents.getSettingsStore();
                localeCode = FormatUtils.getLocale(context.getResources()).toString();

                // Data-files manager: installs dataset and font files
                final PrefsPackageStore packageStore = new PrefsPackageStore(
                        context.getSharedPreferences("managed_data", Context.MODE_PRIVATE)
                );
                final PrefsResourceStore resourceStore = new PrefsResourceStore(
                        context.getSharedPreferences("install_info", Context.MODE_PRIVATE)
                );
                final String versionPath = urls.getVersionPath();
                final File dataDir = AppPaths.getDataDir(context);
                // The dataset and font installers share the same data directory, version path and
                // both preference stores.
                final InternalDatasetInstaller manager = new InternalDatasetInstaller(
                        dataDir,
                        context,
                        versionPath,
                        packageStore,
                        resourceStore
                );
                final FontInstaller fontInstaller = new FontInstaller(
                        dataDir,
                        context,
                        versionPath,
                        packageStore,
                        resourceStore
                );
                final ResourceFinder resourceFinder = new ResourceFinder(
                        context,
                        versionPath,
                        appComponents.getTransferStatus()
                );

                // State queries use the fixed network executor, and tracking and resolving use the
                // cached one. All results go through the poster, never this thread, which is
                // blocked on the latch.
                final TaskExecutor networkExecutor = FixedThreadExecutor.getInstance();
                final TaskExecutor backgroundExecutor = CachedThreadExecutor.getInstance();
                final MainThreadPoster poster = MainThreadExecutor.getInstance();
                installer = new ContentSenderImpl(
                        networkExecutor,
                        backgroundExecutor,
                        poster,
                        resourceFinder,
                        resourceFinder,
                        resourceFinder
                );
                datasetLoader = new StateLoaderImpl(networkExecutor, poster, manager);
                datasetTracker = new TrackerImpl(backgroundExecutor, poster, manager);
                resolver = new ResolverImpl(backgroundExecutor, poster, manager);

                fontLoader =new StateLoaderImpl(networkExecutor, poster, fontInstaller);
                fontTracker = new TrackerImpl(backgroundExecutor, poster, fontInstaller);

                // A dataset file is already present. Any current install is removed first, then
                // the file is verified, installed and marked installing. Finally it is marked
                // done. The results of both checks are ignored.
                if (probeInstalled()) {

                    // Uninstall a pending or present dataset first
                    if (isInstallingOrPresent(datasetLoader)) {
                        uninstall(ItemType.DATASET, resolver);
                    }

                    runVerifyCheck();
                    install(ItemType.DATASET, datasetTracker, fileSource(datasetFile));
                    runInstallingCheck();
                    store.markDone(2);

                } else {

                    // Fresh install
                    installDataset();
                }

                // The font comes after the dataset. A font failure fails the whole setup even when
                // the dataset was installed.
                installFont();

                // Init map view
                final PlotRenderer renderer = appComponents.getPlotRenderer();
                // The renderer starts only after the dataset and the font succeed, and it reads
                // its display options from the default preferences.
                renderer.start(context, appComponents.getPositionManager());
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                renderer.setDisplayOptions(
                        prefs.getBoolean(PrefKeys.headUpKey(), PrefKeys.headUpDefault()),
                        prefs.getBoolean(PrefKeys.allDetailsKey(), PrefKeys.allDetailsDefault()),
                        prefs.getBoolean(PrefKeys.showPointsKey(), PrefKeys.showPointsDefault())
                );
                renderer.setAutoZoom(prefs.getBoolean(PrefKeys.autoZoomKey(), PrefKeys.autoZoomDefault()));
                setState(InstallState.DONE, null);

            } catch (Throwable t) {
                Log.e(TAG, "setup failed", t);
                final boolean available = AppHolders.getAppHolder()
                        .getTransferStatus()
                        .isOnline();
                // FAILED_NO_NETWORK is used only when a source is missing while still RUNNING and
                // offline. A failure already reported by install stays FAILED with its original
                // error.
                if (t instanceof FileNotFoundException
                        && state == InstallState.RUNNING
                        && !available) {
                    setState(InstallState.FAILED_NO_NETWORK, t);
                } else if (state != InstallState.FAILED) {
                    setState(InstallState.FAILED, t);
                }
            }

        }

        /**
         * A step that waits for the stored package status and handles it.
         */
        abstract class StateStep implements SettingsStore.StatusListener {

            /**
             * Written by the store callback and read in execute only after the latch has been
             * signalled.
             */
            public Status result;

            /**
             *
             * @param id The resource id.
             * @param result The package status.
             */
            @Override
            public void onStatus(int id, Status result) {
                // Only status for resource id 2 is taken. Other ids neither store a result nor
                // release the wait.
                if (id == 2) {
                    this.result = result;
                    latch.signal();
                }
            }

            /**
             * Contract for state handling.
             * @param state Old state!
             * @return Result of the step.
             */
            abstract boolean handleState(Status.State state);

            /**
             * Contract for state filtering.
             * @param state Old state!
             * @return True if the state needs to be handled.
             */
            abstract boolean shouldHandle(Status.State state);

            public boolean execute() {
                boolean result = false;
                try {
                    store.addStatusListener(this);
                    // The first wait gets the current status. When the state is handled, a second
                    // wait blocks until the next status event after handleState. Unhandled states
                    // return true at once.
                    latch.await();
                    final Status.State state = this.result.getState();
                    if (shouldHandle(state)) {
                        result = handleState(state);
                        // We wait safely for a state change event
                        latch.await();
                    } else {
                        result = true;
                    }
                } catch (Exception e) {
                } finally {
                    // The listener is removed on every path. Any exception, including an
                    // interruption or a missing result, returns false.
                    store.removeStatusListener(this);
                }
                return result;
            }

        }

    }

    /**
     * Blocks until signalled; surplus signals are dropped.
     */
    private static class Latch {

        /**
         * Starts with no permits. await takes one permit and then drops the rest. For example,
         * three signals before one await let that await return at once, and the next await blocks.
         */
        private final Semaphore semaphore;

        public Latch() {
            semaphore = new Semaphore(0);
        }

        public void await()
                throws InterruptedException {
            semaphore.acquire();
            semaphore.drainPermits();
        }

        public void signal() {
            semaphore.release();
        }

    }

    /**
     * Collects dataset sources from assets, files and the network in turn.
     */
    private static class SourceCollector
            implements ContentSender.Callback {

        /**
         * Searches assets first. Only an empty asset result leads on to the bundled folders, and a
         * folder result always leads on to the server. Any other origin neither continues nor
         * finishes the search.
         */
        private final Context context;
        private final UpdateUrlBuilder urls;
        private final ContentSender collector;
        private final String localeCode;
        private final SourcesListener listener;
        private final List<Payload> sources;
        private boolean done;

        public SourceCollector(
                Context context,
                ContentSender collector,
                UpdateUrlBuilder urls,
                String localeCode,
                SourcesListener listener) {
            this.context = context;
            this.collector = collector;
            this.urls = urls;
            this.localeCode = localeCode;
            this.listener = listener;
            this.sources = new ArrayList<>();
            done = false;
        }

        /**
         *
         * @param origin
         * @param result
         */
        @Override
        public void onPayloads(Payload.Origin origin, List<Payload> result) {
            // Results build up over the steps. For example, 0 asset, 2 file and 1 network payload
            // give 3 sources, which then need a user choice.
            sources.addAll(result);
            // Next state!
            if (origin == Payload.Origin.Asset) {
                if (result.isEmpty()) {
                    // Queue next transaction
                    collector.findInFolders(
                            urls.getProduct(),
                            AppPaths.bundledFiles(context),
                            this
                    );
                } else {
                    done = true;
                }
            } else if (origin == Payload.Origin.File) {
                // Queue next transaction
                collector.findOnServer(
                        urls.getProduct(),
                        urls.getBaseUrl(localeCode),
                        this
                );
            } else if (origin == Payload.Origin.Network) {
                done = true;
            }
            // Notify finish!
            if (done) {
                listener.onSources(sources);
            }
        }

        /**
         * Starts collecting with the bundled dataset asset.
         */
        public void collect() {
            // Starts the chain. Each later search is queued from onPayloads when the previous one
            // answers.
            collector.findAsset("dataset.zip", this);
        }

        public interface SourcesListener {

            void onSources(List<Payload> sources);
        }

    }

}
