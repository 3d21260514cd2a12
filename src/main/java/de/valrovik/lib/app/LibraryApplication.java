/*
 * Application base class that creates the app-wide components (preferences, permissions, GPS
 * tracker, track and geofence managers, map file manager, renderer, audio and search) and wires
 * them together in onCreate. Optional components are built lazily by getters, each under its own
 * lock object. Datasets are opened through handlePlace, which either rebuilds renderer state and
 * notifies ReadyListeners or keeps the path in pendingPlace for a later retry. GPS and a
 * keep-alive service run while any activity is started or keepAliveCount is positive;
 * updateServiceState recomputes this after each lifecycle, track, idle and permission event.
 * Subclasses supply the API keys, the cache directory name and the component injector.
 */
package de.valrovik.lib.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import app.handler.MainThreadExecutor;
import app.exec.FixedThreadExecutor;
import app.http.TransferStatus;
import app.nav.StringResources;
import app.nav.ThemeRes;

import de.valrovik.lib.AppInfo;
import de.valrovik.lib.AppPaths;
import de.valrovik.lib.BitmapCache;
import de.valrovik.lib.DatasetUtils;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.MapFileManager;
import de.valrovik.lib.MapSettings;
import de.valrovik.lib.NavigationService;
import de.valrovik.lib.PositionManager;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.SetupController;
import de.valrovik.lib.SettingsStore;
import de.valrovik.lib.audio.AudioPlayer;
import de.valrovik.lib.audio.Chime;
import de.valrovik.lib.audio.ChimePlayer;
import de.valrovik.lib.audio.MediaFilePlayer;
import de.valrovik.lib.geofence.GeofenceManager;
import de.valrovik.lib.geofence.GeofenceTrigger;
import de.valrovik.lib.info.PoiInfo;
import de.valrovik.lib.info.PoiInfoController;
import de.valrovik.lib.info.PoiRepository;
import de.valrovik.lib.map.MapScale;
import de.valrovik.lib.map.PlotRenderer;
import de.valrovik.lib.nmea.NmeaLocationTracker;
import de.valrovik.lib.notification.NotificationChannels;
import de.valrovik.lib.permission.GrantedPermission;
import de.valrovik.lib.permission.PermissionRequester;
import de.valrovik.lib.permission.Permission;
import de.valrovik.lib.search.SearchManager;
import de.valrovik.lib.stamp.PoiStateManager;
import de.valrovik.lib.stamp.PoiStateSource;
import de.valrovik.lib.track.TrackDescriptionLoader;
import de.valrovik.lib.track.TrackManager;
import de.valrovik.lib.track.TrackRecordingListener;
import de.valrovik.lib.track.TrackSource;
import de.valrovik.lib.ui.activity.UpdateActivity;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class LibraryApplication extends Application implements ActivityLifecycleListener, AppLifecycle, AppComponents, SharedPreferences.OnSharedPreferenceChangeListener,GeofenceTrigger.ActivationListener, MapFileManager.MapFileListener, MapSettings.SettingsChangeListener, AppInfo, TrackSource.TrackSourceListener, TrackRecordingListener, SettingsStore.NetworkListener {

    private static final String TAG = LibraryApplication.class.getSimpleName();

    private IdleTimerListener idleTimerListener;
    private LocaleChangeReceiver localeReceiver;
    private boolean initialized;
    private Set<ReadyListener> readyListeners;
    private PositionManager positionManager;
    private boolean finishActivities;
    private GeofenceManager geofenceManager;
    /**
     * Partial wake lock. onCreate makes it non-reference-counted, so a single release undoes any
     * number of acquires.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Last value passed to setActive, so repeated calls with the same value change keepAliveCount
     * only once.
     */
    private boolean activeFlag;
    /**
     * Count of reasons other than started activities to keep GPS on. setActive(true), each loaded
     * track and each tracking start add one; updateServiceState compares it with zero.
     */
    private int keepAliveCount = 0;
    /**
     * Activities currently between start and stop, maintained by activityStarted and
     * activityStopped.
     */
    private int startedActivities = 0;
    /**
     * Time of the last configuration change; updateServiceState will not stop GPS within 200 ms of
     * it.
     */
    private long lastConfigChangeMillis;
    private NmeaLocationTracker gpsManager;
    private UpdateUrlBuilder updateUrls;
    /**
     * Dataset path whose selection failed, retried by onChanged; written under listenerLock.
     */
    private String pendingPlace;
    /**
     * Guards readyListeners, pendingPlace and the creation of mapFileManager.
     */
    private final Object listenerLock = new Object();
    private MapFileManager mapFileManager;
    private final Object stateLock = new Object();
    private PlotRenderer plotRenderer;
    private final Object positionLock = new Object();
    private final Object mapLock = new Object();
    private final Object trackLock = new Object();
    private TrackDescriptionLoader trackDescriptionLoader;
    private InstallManager installManager;
    private BitmapCache bitmapCache;
    /**
     * Density passed to each new BitmapCache. It stays at the platform default of 160 until
     * initialize reads the real display metrics.
     */
    private int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
    private final Object audioLock = new Object();
    private AudioPlayer audioPlayer;
    private Chime chime;
    private final Object urlsLock = new Object();
    private final Object transferStatusLock = new Object();
    private final Object searchLock = new Object();
    private SearchManager searchEngine;
    private Permission locationPermission;
    private Permission backgroundPermission;
    private DeferredChangeNotifier pendingListeners;
    private TrackManager tracker;
    private PoiStateManager zones;
    private Permission storagePermission;
    private PoiInfoController infoManager;
    private final Object settingsStoreLock = new Object();
    private SettingsStore settingsStore;
    private NotificationChannels notificationChannels;
    private SharedPreferences preferences;
    private TransferStatus transferStatus;
    private final AnalyticsHelper analyticsHelper = new AnalyticsHelper();

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLockIfNeeded() {
        // The user-idle path calls this; the lock is taken only when something other than visible
        // activities keeps GPS alive.
        if (this.keepAliveCount > 0) {
            this.wakeLock.acquire();
        }
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Permission createStoragePermission() {
        int rationale = StringResources.rationaleExtStoreRead;
        String store = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Below Jelly Bean the read permission is requested instead of the write permission, with
        // the same rationale string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            rationale = StringResources.rationaleExtStoreRead;
            store = "android.permission.READ_EXTERNAL_STORAGE";
        }
        return PermissionRequester.create(store, rationale);
    }
    @TargetApi(Build.VERSION_CODES.Q)
    private Permission createBackgroundLocationPermission() {
        // Below Android Q a GrantedPermission is returned instead of a runtime request.
        Permission permission = new GrantedPermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = PermissionRequester.create("android.permission.ACCESS_BACKGROUND_LOCATION", StringResources.rationaleGPSBackground);
        }
        return permission;
    }
    private int defaultVolume(Chime chime) {
        final int MAX_DEFAULT_VOLUME = 8;
        final int MAX_VOLUME = 10;
        // Rounds 80% of the chime maximum to the nearest integer; for example, a maximum of 15
        // gives (15*8 + 5) / 10 = 12.
        return (chime.getMaxVolume() * MAX_DEFAULT_VOLUME + (MAX_VOLUME / 2)) / MAX_VOLUME;
    }
    private void applyDefaultPrefs() {
        // Defaults from getDefaultPrefs are written only while the flag key is absent, so later
        // launches leave user-changed values alone.
        if (!this.preferences.getBoolean(PrefKeys.defaultsAppliedKey(), false)) {
            SharedPreferences.Editor edit = this.preferences.edit();
            for (Map.Entry<String, Integer> stringIntegerEntry : getDefaultPrefs().entrySet()) {
                edit.putInt(stringIntegerEntry.getKey(), stringIntegerEntry.getValue());
            }
            edit.putBoolean(PrefKeys.defaultsAppliedKey(), true);
            edit.apply();
        }
    }
    private void restartProcess(long delayMillis) {
        this.finishActivities = true;
        // kills the process shortly after; started activities finish themselves meanwhile
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Process.killProcess(Process.myPid());
            }
        }, 1000);
    }
    // hex digest with ':' between the bytes
    private String md5Fingerprint(byte[] rawBytes) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(rawBytes);
            // Each byte becomes two lowercase hex digits and a colon, and the trailing colon is
            // then removed. Bytes 0xAB, 0x01 give "ab:01", and a 16-byte MD5 gives 47 characters.
            // The method returns null if MD5 is unavailable.
            byte[] digest = instance.digest();
            char[] digitChars = "0123456789abcdef".toCharArray();
            StringBuilder builder = new StringBuilder(digest.length * 3);
            for (byte digestByte : digest) {
                // Masking before the unsigned shift keeps negative bytes in 0..15; for example,
                // (byte)0xAB gives 0xA0 >>> 4 = 10, which is 'a'.
                builder.append(digitChars[(0xf0 & digestByte) >>> 4]);
                builder.append(digitChars[0x0f & digestByte]);
                builder.append(':');
            }
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }
        return null;
    }
    private void reloadPrefs() {
        // Re-reads the shared MapSettings instance from preferences once a new dataset is
        // selected.
        MapSettings.getInstance().load(this.preferences);
    }
    private void updateWakeLock(boolean stopGps) {
        // Both branches release the lock. With stopGps the tracker is stopped outright; otherwise
        // the normal running rules decide.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        if (stopGps) {
            this.gpsManager.stop();
        } else {
            updateServiceState();
        }
    }
    private void openPlace(String filePath) {
        handlePlace(filePath, false);
    }
    private void handlePlace(String filePath, boolean reload) {
        // The renderer is released before any selection attempt, including attempts that fail.
        getPlotRenderer().release();
        MapFileManager manager = getMapFileManager();
        // With reload, the path is deselected before selectFile, so an already-selected dataset
        // goes through selection again; openLastFile uses this.
        if (reload) {
            manager.deselectFile(filePath);
        }
        if (manager.selectFile(filePath)) {
            // On success, a new BitmapCache, reloaded settings, an invalidated renderer and
            // cleared search results are all in place before ReadyListeners get onReady.
            createState();
            reloadPrefs();
            getPlotRenderer().invalidate();
            getSearchManager().clearResults();
            synchronized (this.listenerLock) {
                if (this.pendingPlace != null) {
                    this.pendingPlace = null;
                }
                // Listeners run while listenerLock is held, so they must not wait on another
                // thread that needs that lock.
                for (ReadyListener observer : this.readyListeners) {
                    observer.onReady();
                }
            }
        } else {
            // remembered so it can be retried when the map files change
            synchronized (this.listenerLock) {
                this.pendingPlace = filePath;
            }
        }
    }

    private void updateServiceState() {
        // GPS should run while any activity is started or any keep-alive reason is counted.
        boolean shouldRun = this.startedActivities > 0 || this.keepAliveCount > 0;
        boolean isRunning = this.gpsManager.isStarted();
        if (shouldRun && !isRunning) {
            // Nothing starts without location permission; the permission callback registered in
            // onCreate calls this method again when a result arrives.
            if (this.locationPermission.isGranted(this)) {
                this.gpsManager.start();
                // GPSKeepAliveService is started only when no activity is started, for example
                // when a loaded track alone keeps GPS on.
                if (this.startedActivities == 0) {
                    startService(new Intent(this, GPSKeepAliveService.class));
                }
            } else Log.w(TAG, "GPS permission is not granted");
        } else if (!shouldRun && isRunning && (System.currentTimeMillis() - this.lastConfigChangeMillis) > 200L) {
            // Within 200 ms of a configuration change the stop is skipped, since restarting
            // activities can briefly bring startedActivities to zero; the stop then waits for the
            // next call.
            this.gpsManager.stop();
            stopService(new Intent(this, GPSKeepAliveService.class));
        } else if (shouldRun && isRunning) {
            // While GPS keeps running, the service follows visibility: it is started when no
            // activity is started and stopped once one is.
            if (this.startedActivities == 0) {
                startService(new Intent(this, GPSKeepAliveService.class));
            } else {
                stopService(new Intent(this, GPSKeepAliveService.class));
            }
        }
    }

    private void openLastFile() {
        // The dataset locale is set from the current resources before the path is looked up; the
        // result is then opened with reload set.
        DatasetUtils.setDatasetLocale(FormatUtils.getLocale(getContext().getResources()).toString());
        File lastUsed = DatasetUtils.getDatasetPath();
        if (lastUsed != null) {
            handlePlace(lastUsed.getAbsolutePath(), true);
        }
    }
    @Override
    public ChangeNotifier getNotifier() {
        return this.pendingListeners;
    }

    @Override
    public void activityStopped(Activity activity) {
        // Balances the increment in activityStarted; at zero, with no keep-alive reason,
        // updateServiceState stops GPS outside the 200 ms window.
        this.startedActivities--;
        updateServiceState();
    }

    @Override
    public void onTrackCleared() {
    }

    @Override
    public void onChanged() {
        // Retries the dataset that last failed to open; on success handlePlace clears
        // pendingPlace.
        String pending = pendingPlace;
        if (pending != null) {
            openPlace(pending);
        }
    }

    @Override
    public Chime getChime() {
        synchronized (audioLock) {
            // On first use, the volume comes from the volume key, or from 80% of the maximum when
            // nothing is stored.
            if (chime == null) {
                chime = new ChimePlayer(getApplicationContext());
                int volume = preferences.getInt(PrefKeys.getVolumeKey(), defaultVolume(chime));
                chime.setVolume(volume);
            }
        }
        return chime;
    }

    @Override
    public BitmapCache getBitmapCache() {
        synchronized (stateLock) {
            // Null until createState runs after a dataset opens, and null again after
            // clearBitmapCache.
            return this.bitmapCache;
        }
    }

    @Override
    public PlotRenderer getPlotRenderer() {
        synchronized (mapLock) {
            // Lazy getters like this one hold their lock only for creation and return the field
            // after leaving it.
            if (this.plotRenderer == null) {
                this.plotRenderer = new PlotRenderer();
            }
        }
        return this.plotRenderer;
    }

    @Override
    public TrackDescriptionLoader getTrackDescriptionLoader() {
        synchronized (trackLock) {
            if (trackDescriptionLoader == null) {
                trackDescriptionLoader = new TrackDescriptionLoader(getApplicationContext());
            }
        }
        return trackDescriptionLoader;
    }

    @Override
    public void onTrackSelected(long trackId) {
    }

    @Override
    public boolean isSimulated() {
        return false;
    }

    @Override
    public Permission getBackgroundPermission() {
        return this.backgroundPermission;
    }

    @Override
    public TransferStatus getTransferStatus() {
        synchronized (this.transferStatusLock) {
            if (this.transferStatus == null) {
                this.transferStatus = new ConnectivityMonitor(preferences, this);
            }
        }
        return this.transferStatus;
    }

    @Override
    public PoiStateSource getPoiStateSource() {
        return this.zones;
    }

    @Override
    public SettingsStore getSettingsStore() {
        synchronized (settingsStoreLock) {
            if (settingsStore == null) {
                // The context is set before load, which is given this application.
                settingsStore = new SettingsStore();
                settingsStore.setContext(this);
                settingsStore.load(this);
            }
        }
        return settingsStore;
    }

    @Override
    public PositionManager getPositionManager() {
        synchronized (positionLock) {
            if (this.positionManager == null) {
                this.positionManager = new PositionManager();
            }
        }
        return this.positionManager;
    }

    @Override
    public String getProductName() {
        return "";
    }

    @Override
    public boolean hasSponsor() {
        // False in this class because getSponsor returns null; a subclass that overrides
        // getSponsor changes the result.
        return getSponsor() != null;
    }

    @Override
    public String getSponsor() {
        return null;
    }

    @Override
    public boolean hasSpecialContent() {
        return getSpecialContent() != null;
    }

    @Override
    public String getSpecialContent() {
        return getContactText();
    }

    @Override
    public AnalyticsHelper getAnalyticsHelper() {
        return this.analyticsHelper;
    }

    @Override
    public void onNetworkError() {
        UpdateActivity.showNetworkErrorToast();
    }

    @Override
    public SearchManager getSearchManager() {
        synchronized (this.searchLock) {
            if (this.searchEngine == null) {
                this.searchEngine = new SearchManager();
            }
        }
        return this.searchEngine;
    }

    @Override
    public Permission getStoragePermission() {
        return this.storagePermission;
    }

    @Override
    public InstallManager getInstallManager() {
        return this.installManager;
    }

    @Override
    public void setActive(boolean active) {
        // keepAliveCount changes only on a real transition, so paired true and false calls
        // balance. Every true call still starts the notifier again.
        if (active != this.activeFlag) {
            this.keepAliveCount += active ? 1 : -1;
            this.activeFlag = active;
            updateServiceState();
        }
        if (active) {
            // Lets DeferredChangeNotifier listeners fire, once location permission is also
            // granted.
            this.pendingListeners.start();
        }
    }

    @Override
    public void clearBitmapCache() {
        synchronized (this.stateLock) {
            this.bitmapCache = null;
        }
    }

    @Override
    public void markInitialized() {
        this.initialized = true;
    }

    @Override
    public void activityStarted(Activity activity) {
        this.startedActivities++;
        updateServiceState();
        // After restartProcess has set finishActivities, each activity that starts is finished 10
        // ms later.
        if (this.finishActivities) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 10L);
        }
    }

    @Override
    public void initialize() {
        NavigationService nav = JNIGlue.getInstance();
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Kept for later BitmapCache creation. The same metrics, the scale range and the API keys
        // go to the JNI navigation service.
        this.densityDpi = metrics.densityDpi;
        nav.setAppDataPath(AppPaths.getDataDir(this).getAbsolutePath());
        nav.setMetrics(metrics.widthPixels, metrics.heightPixels, this.densityDpi);
        nav.setScale(MapScale.minIndex(), MapScale.defaultIndex(), MapScale.maxIndex());
        nav.setKeys(getApiKeys());
        // PrefKeys is initialised again before the map-file key is read; a saved map path is
        // opened right away.
        PrefKeys.init(resources);
        String savedMap = this.preferences.getString(PrefKeys.getMapFileKey(), null);
        if (savedMap != null) {
            openPlace(savedMap);
        }
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public void reset() {
        // isInitialized stays false until markInitialized is called again.
        this.initialized = false;
        getInstallManager().clear();
    }

    @Override
    public String getFlavor() {
        return "";
    }

    protected abstract int[] getApiKeys();

    protected abstract String getCacheDirName();

    @Override
    public void shutdown() {
        restartProcess(1);
    }

    /**
     * Map of preference key to int default, written once by applyDefaultPrefs; empty unless a
     * subclass overrides it.
     */
    protected Map<String, Integer> getDefaultPrefs() {
        return Collections.emptyMap();
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public List<File> getMapFiles() {
        List<File> mapFiles = new ArrayList<>();
        // The app's own data directory comes first, then every storage directory.
        mapFiles.add(AppPaths.getDataDir(this));
        mapFiles.addAll(AppPaths.getStorageDirs(this));
        return mapFiles;
    }

    @Override
    public MapFileManager getMapFileManager() {
        // Shares listenerLock with the ready listeners; the first call registers this application
        // with the new manager.
        synchronized (listenerLock) {
            if (mapFileManager == null) {
                mapFileManager = new MapFileManager();
                mapFileManager.addListener(this);
            }
        }
        return mapFileManager;
    }

    protected abstract AppComponent createAppComponent();

    @Override
    public void addListener(ReadyListener listener) {
        synchronized (this.listenerLock) {
            this.readyListeners.add(listener);
        }
    }

    @Override
    public void removeListener(ReadyListener listener) {
        synchronized (this.listenerLock) {
            this.readyListeners.remove(listener);
        }
    }

    @Override
    public Permission getLocationPermission() {
        return this.locationPermission;
    }

    @Override
    public UpdateUrlBuilder getUpdateUrls() {
        synchronized (this.urlsLock) {
            if (this.updateUrls == null) {
                this.updateUrls = new UpdateUrlBuilder(getCacheDirName());
            }
        }
        return this.updateUrls;
    }

    protected boolean isLegacyGeofence() {
        return false;
    }

    @Override
    public void onNoNetwork() {
        UpdateActivity.showNoNetworkToast();
    }

    @Override
    public void onTrackingStarted() {
        // One more keep-alive reason, so GPS stays on while recording.
        this.keepAliveCount++;
        updateServiceState();
    }

    @Override
    public void onUpdateAvailable(int module, int count) {
        // Zero cancels the update notification, one names the module, and more shows only the
        // count; negative counts do nothing.
        if (count == 0) {
            UpdateActivity.cancelNotification();
        } else if (count == 1) {
            UpdateActivity.notifyUpdate(module);
        } else if (count > 1) {
            UpdateActivity.notifyUpdateMany(count);
        }
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public DownloadItem getAppInfo() {
        DownloadItem.Builder builder = new DownloadItem.Builder(getPackageName(), JNIGlue.getInstance().activeABI());
        try {
            // GET_SIGNATURES fills info.signatures; only the first signature is fingerprinted.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            builder.setVersion(info.versionCode);
            // The install's lastUpdateTime is the value passed to setSize.
            builder.setSize(info.lastUpdateTime);
            if (info.signatures != null) {
                String checksum = md5Fingerprint(info.signatures[0].toByteArray());
                builder.setChecksum(checksum);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // If the package lookup fails, the item carries only the package name and the ABI.
        return builder.build();
    }

    @Override
    public TrackManager getTrackManager() {
        return this.tracker;
    }

    @Override
    public void onTrackLoaded(long trackId) {
        // Each loaded track adds one keep-alive reason, matched by the decrement in
        // onTrackUnloaded.
        this.keepAliveCount++;
        updateServiceState();
    }

    @Override
    public void onTrackUnloaded(long trackId) {
        this.keepAliveCount--;
        updateServiceState();
        // The unloaded track is also removed from the renderer.
        getPlotRenderer().clearTrack(trackId);
    }

    public void createState() {
        synchronized (this.stateLock) {
            // A fresh cache for each opened dataset, sized by the density from initialize (160 dpi
            // before that).
            bitmapCache = new BitmapCache(densityDpi);
        }
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        synchronized (audioLock) {
            if (audioPlayer == null) {
                audioPlayer = new MediaFilePlayer(getApplicationContext());
            }
        }
        return audioPlayer;
    }
    @Override
    public NotificationChannels getNotificationChannels() {
        return this.notificationChannels;
    }

    @Override
    public PoiInfoController getPoiInfoController() {
        // Shares trackLock with getTrackDescriptionLoader, so the two lazy creations exclude each
        // other.
        synchronized (trackLock) {
            if (infoManager == null) {
                infoManager = new PoiInfoController(getApplicationContext());
            }
        }
        return infoManager;
    }

    @Override
    public void onSettingsChanged() {
        // Reuses the preference handler through a display-option key, which re-reads head-up,
        // all-details and show-points together.
        onSharedPreferenceChanged(preferences, PrefKeys.showPointsKey());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recorded so that updateServiceState does not stop GPS during the activity restarts that
        // follow.
        this.lastConfigChangeMillis = System.currentTimeMillis();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Non-reference-counted, so one release in updateWakeLock undoes the acquires from
        // repeated idle events.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        this.wakeLock.setReferenceCounted(false);
        // Created before anything can call addListener, including the PoiRepository registration
        // below.
        this.readyListeners = new HashSet<>();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppHolders.setInjector(createAppComponent());
        AppHolders.setActivityListener(this);
        AppHolders.setAppHolder(this);
        AppHolders.setLifecycleHolder(this);
        getApplicationContext().setTheme(ThemeRes.AppTheme);
        Resources localizedResources = getApplicationContext().getResources();
        // Preference keys must be ready before applyDefaultPrefs, the preference listener and
        // openLastFile use them.
        PrefKeys.init(localizedResources);
        storagePermission = createStoragePermission();
        PermissionRequester.create("android.permission.WRITE_EXTERNAL_STORAGE", StringResources.rationaleExtStoreWrite);
        this.locationPermission = PermissionRequester.create("android.permission.ACCESS_FINE_LOCATION", StringResources.rationaleGPS);
        // Each location-permission result re-evaluates whether GPS should run.
        this.locationPermission.addCallback(new Permission.Callback() {
            @Override
            public void onResult(Permission permission, boolean isGranted) {
                updateServiceState();
            }
        });
        backgroundPermission = createBackgroundLocationPermission();
        this.initialized = false;
        finishActivities = false;
        // Creates the map file manager and registers this application with it before openLastFile
        // needs it.
        getMapFileManager();
        this.installManager = new SetupController(this);
        gpsManager = new NmeaLocationTracker(getApplicationContext());
        tracker = new TrackManager();
        tracker.addListener(this);
        // Built after locationPermission exists; it stays silent until setActive(true) starts it
        // and that permission is granted.
        pendingListeners = new DeferredChangeNotifier(this, locationPermission);
        // The legacy variant takes the track manager for two arguments and gets no activation
        // listener; otherwise this application is added as one.
        geofenceManager = isLegacyGeofence()
                ? GeofenceManager.createWithTracks(
                JNIGlue.getInstance(),
                this,
                FixedThreadExecutor.getInstance(),
                MainThreadExecutor.getInstance(),
                this.tracker,
                this.tracker)
                : GeofenceManager.create(
                JNIGlue.getInstance(),
                this,
                FixedThreadExecutor.getInstance(),
                MainThreadExecutor.getInstance());
        if (!isLegacyGeofence()) {
            this.geofenceManager.addActivationListener(this);
        }
        // The geofence manager is passed for both PoiStateManager arguments.
        this.zones = new PoiStateManager(this.geofenceManager, this.geofenceManager);
        this.notificationChannels = new NotificationChannels();
        this.notificationChannels.createChannels();
        this.localeReceiver = new LocaleChangeReceiver(new LocaleCallback());
        this.localeReceiver.register(getApplicationContext());
        this.idleTimerListener = new IdleTimerListener(new IdleTimerCallback());
        this.idleTimerListener.register(getApplicationContext());
        // Defaults are written before this application registers as a preference listener, so the
        // writes are not handled by onSharedPreferenceChanged.
        applyDefaultPrefs();
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        MapSettings.getInstance().addListener(this);
        PoiInfo.setSelectionTag(localizedResources.getString(StringResources.info_point_property));
        addListener(PoiRepository.getInstance());
        // Runs last, after ready and preference listeners are in place, so they see the first
        // dataset load.
        openLastFile();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        if (PrefKeys.getMapFileKey().equals(key)) {
            // A removed map key yields an empty path, which goes through openPlace like any other
            // path.
            openPlace(sharedPreferences.getString(key, ""));
        } else if (PrefKeys.getVolumeKey().equals(key)) {
            // Creates the chime if needed, then applies the stored volume or the 80% default.
            Chime chime = getChime();
            int volume = sharedPreferences.getInt(PrefKeys.getVolumeKey(), defaultVolume(chime));
            chime.setVolume(volume);
        } else if (PrefKeys.headUpKey().equals(key) || PrefKeys.allDetailsKey().equals(key) || PrefKeys.showPointsKey().equals(key)) {
            // Any one of the three display keys re-reads all three and pushes them to the renderer
            // together.
            boolean headUp = sharedPreferences.getBoolean(PrefKeys.headUpKey(), PrefKeys.headUpDefault());
            boolean allDetails = sharedPreferences.getBoolean(PrefKeys.allDetailsKey(), PrefKeys.allDetailsDefault());
            boolean showPoints = sharedPreferences.getBoolean(PrefKeys.showPointsKey(), PrefKeys.showPointsDefault());
            getPlotRenderer().setDisplayOptions(headUp, allDetails, showPoints);
        } else if (PrefKeys.autoZoomKey().equals(key)) {
            boolean autoZoom = sharedPreferences.getBoolean(PrefKeys.autoZoomKey(), PrefKeys.autoZoomDefault());
            getPlotRenderer().setAutoZoom(autoZoom);
        }
    }

    @Override
    public NmeaLocationTracker getGpsManager() {
        return this.gpsManager;
    }
    private class IdleTimerCallback implements IdleTimerListener.Callback, Runnable {
        /**
         * Bound to the looper of the constructing thread, which is the thread running onCreate.
         */
        Handler handler = new Handler();
        /**
         * True from an idle event until the next user activity; the delayed run acts only while it
         * is still set.
         */
        boolean pending = false;

        @Override
        public void onUserActive() {
            this.pending = false;
            // Drops any pending one-hour timeout, then releases the wake lock and re-applies the
            // GPS rules.
            this.handler.removeCallbacks(this);
            updateWakeLock(false);
        }

        @Override
        public void onUserIdle() {
            this.pending = true;
            // stops location updates if the idle state lasts an hour
            this.handler.postDelayed(this, 3600000);
            // Taken only when a keep-alive reason exists beyond started activities.
            acquireWakeLockIfNeeded();
        }

        @Override
        public void run() {
            if (this.pending) {
                this.pending = false;
                // An hour of unbroken idleness releases the wake lock and stops GPS.
                updateWakeLock(true);
            }
        }
    }

    private class LocaleCallback implements LocaleChangeReceiver.LocaleListener {
        @Override
        public void onLocaleChanged() {
            // Channels are created again under the new locale, and openLastFile reselects the
            // dataset for it.
            notificationChannels.createChannels();
            openLastFile();
        }
    }
}
