/*
 * Runs the main map screen as an AndroidX fragment. It wires the map view, zoom buttons, scale
 * bars, compass, elevation profile and audio popup to the shared app components taken from the
 * hosting BaseActivity, and it reacts to their callbacks. Listeners on the plot renderer, track
 * manager, position manager, settings store, zoom model, preferences and notifier are added in
 * onStart and removed in onStop; the ready listener and the orientation sensors follow onResume
 * and onPause. Navigation arguments carry a command that handleResult turns into a pending map
 * action, which applyMapMode carries out once the map has a measured size. Stamp handling runs
 * only when stampsEnabled is true after injection in onCreate.
 */
package de.valrovik.lib.ui.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;

import app.nav.AppNavDirections;
import app.nav.ArrayRes;
import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.MenuIds;
import app.nav.StringResources;
import app.update.status.Status;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.ElevationProfile;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.DatasetUtils;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.MapFileManager;
import de.valrovik.lib.PositionManager;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.SettingsStore;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.app.ChangeNotifier;
import de.valrovik.lib.audio.AudioPlayer;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.map.MapScale;
import de.valrovik.lib.map.PlotRenderer;
import de.valrovik.lib.map.PlotState;
import de.valrovik.lib.map.ZoomModel;
import de.valrovik.lib.orientation.OrientationSensors;
import de.valrovik.lib.stamp.StampDialogs;
import de.valrovik.lib.stamp.StampMode;
import de.valrovik.lib.stamp.StampViewModel;
import de.valrovik.lib.track.ElevationListener;
import de.valrovik.lib.track.TrackManager;
import de.valrovik.lib.track.TrackMatch;
import de.valrovik.lib.track.TrackMatchListener;
import de.valrovik.lib.track.TrackSource;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.CompassView;
import de.valrovik.lib.ui.DistanceFormatter;
import de.valrovik.lib.ui.ElevationProfileView;
import de.valrovik.lib.ui.MapView;
import de.valrovik.lib.ui.PlayerMediaController;
import de.valrovik.lib.ui.ProgressButton;
import de.valrovik.lib.ui.ScaleView;
import de.valrovik.lib.ui.SearchRequestListener;
import de.valrovik.lib.ui.activity.SettingsActivity;

import java.io.File;

/**
 * The main map screen. Displays the map, the compass rose, the zoom controls
 * and, if a track is loaded, the elevation profile.
 * <p>
 * Switches between the layouts with and without elevation profile and drives
 * the search, the track menu and the stamp process (NFC).
 * <p>
 * Receives finder results and map commands through the navigation fragment
 * arguments ({@link #handleResult(int, MapFragmentArgs)}).
 */
public class MapFragment extends Fragment implements SearchRequestListener, DialogInterface.OnClickListener,
        AppComponents.ReadyListener, PlotRenderer.PlotObserver,
        TrackSource.TrackSourceListener, TrackMatchListener, ElevationListener,
        View.OnClickListener, ZoomModel.ZoomListener,
        PositionManager.ModeListener, MapView.OnPositionSelectedListener,
        SettingsStore.UpdateListener, SettingsStore.DownloadListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        ChangeNotifier.ChangeListener
{
    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Holds, per search option string id, whether that option is offered. fillSearchOptions
     * refills it before each search dialog, and it is handed to FormatUtils.filterTextArray.
     */
    private final SparseBooleanArray searchOptionStates = new SparseBooleanArray(1);
    /**
     * Maps a position in the search dialog to the string id of that option. onSearchRequested
     * clears and refills it, and onClick(DialogInterface, int) reads it; an unknown position
     * yields -1, and then nothing happens.
     */
    private final SparseIntArray searchOptionIds = new SparseIntArray(1);

    /**
     * Gates the elevation profile. When it is false, onProfile treats every profile as absent and
     * applyDisplayPreferences never shows the profile layout.
     */
    boolean hasElevation;
    /**
     * Assigned in onViewCreated from the hosting BaseActivity. Nearly every method reaches the
     * track, position, settings and rendering managers through this reference.
     */
    private AppComponents services;

    // profile-dependent layouts: one is visible at a time
    private View withProfileView; // visible if a track with elevation is loaded
    private View withoutProfileView; // visible otherwise

    // elements of the map view
    private MapView mapView;
    private View zoomInButton;
    private View zoomOutButton;
    private View backButton;
    private ScaleView scaleView;
    /**
     * Second scale bar, which onZoomChanged keeps in step with scaleView.
     */
    private ScaleView secondScaleView;
    /**
     * Shows the track match result. It is shown on the first match and hidden when a track is
     * unloaded.
     */
    private ProgressButton progressButton;
    /**
     * Stays visible until the plot renderer has a bitmap; onPlotChanged hides it.
     */
    private ProgressBar busyIndicator;
    private ElevationProfileView elevationView;

    /**
     * Zoom source of the plot renderer. Its listener registration follows onStart and onStop.
     */
    private ZoomModel zoomController;

    private SharedPreferences preferences;
    private PowerManager powerManager; // for checking if screen is on

    /**
     * Compared with TrackManager.getLoadCount in refreshTrackPosition. It is -1 after view
     * creation and is updated in onTrackLoaded, so a freshly loaded track is not taken for a stale
     * one.
     */
    private long lastLoadCount; // last load count of track manager
    /**
     * Set in onTrackLoaded and reset in onTrackUnloaded. It is passed to the track manager for
     * direction toggles and to the viewport computation.
     */
    private long loadedTrackId; // id of the loaded track, -1 if none

    /**
     * Set by handleResult and by the show-track menu item. applyMapMode consumes it and resets it
     * to 0, so each action runs once.
     */
    private int pendingAction; // pending map action: 0 none, 1 stored target, 2 loaded track

    /**
     * Recorded in onViewCreated and in onStart. onStop compares it with the current orientation,
     * so audio keeps playing across a rotation.
     */
    private int lastOrientation; // caching configuration info in case changed

    /**
     * True only while a profile was delivered with hasElevation set. applyDisplayPreferences
     * changes the layout only in that case.
     */
    private boolean profileShown; // an elevation profile is available
    /**
     * Cached profile setting, so onProfile can decide visibility without reading the preferences
     * again.
     */
    private boolean showProfileSetting;

    // stamp functions available?
    boolean stampsEnabled;

    /**
     * Gates hasHome and resetMapView. It is separate from DatasetUtils.hasDataset, which the find
     * item and the search use.
     */
    boolean hasDataset;

    /**
     * Created in onCreate only when stampsEnabled is true. Every method that touches it or
     * stampPresenter checks that flag first.
     */
    private StampViewModel stampModel;
    private StampDialogs stampPresenter;

    /**
     * Reused across fragment re-creation: onViewCreated looks up an existing dialog under the same
     * tag that onUpdateStatus uses to show it.
     */
    private UpdateInfoDialog updateInfoDialog;
    /**
     * Menu item references are null until onCreateOptionsMenu runs, so every helper that touches
     * them checks for null.
     */
    private MenuItem findItem;
    private MenuItem tracksItem;
    private MenuItem stampItem;
    /**
     * Media controller for audioPlayer, anchored to the map. It is shown on resume when audio is
     * prepared and hidden in onStop.
     */
    private PlayerMediaController anchoredPopup;

    /**
     * Acquired in onResume and released in onPause; the map view reads orientation from it.
     */
    private OrientationSensors orientationSensors;

    private AudioPlayer audioPlayer;

    /**
     * Returns the current screen orientation.
     */
    private int getOrientation() {
        // orientationChanged compares this configuration orientation with lastOrientation.
        return services.getContext().getResources().getConfiguration().orientation;
    }

    /**
     * Handles any result returned by the finders or settings: starts
     * external apps, stores POIs as home or target, shows tracks or plays audio.
     *
     * @param resultCode the kind of result
     * @param args the arguments passed to the map screen
     */
    private void handleResult(int resultCode, MapFragmentArgs args) {
        // The intent and the POI are read once for all result codes, and each case checks the one
        // it needs for null.
        Intent intent = args.getIntent();
        Poi poi = args.getPoi();
        // Each code runs one action. Code 1 starts the carried intent, 5 loads the file behind the
        // intent data into the audio player, 4 replaces the loaded track, 3 sets the POI as home
        // and shows home, and 2 stores the POI for centering. Any other code does nothing.
        switch (resultCode) {
            case 1:
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case 5:
                if (intent != null && intent.getData() != null) {
                    // Only an existing, readable file reaches the player. A null from
                    // DatasetUtils.toFile, or a missing file, is ignored without a message.
                    File file = DatasetUtils.toFile(intent.getData());
                    if (file != null && file.exists() && file.canRead()) {
                        audioPlayer.load(file);
                    }
                }
                break;

            case 4:
                TrackEntry trackEntry = args.getTrack();
                if (trackEntry != null) {
                    TrackManager trackManager = services.getTrackManager();
                    // The fragment registers as track listener before the load below starts.
                    trackManager.addListener(this);
                    // An already loaded track is unloaded before the new one is loaded.
                    if (trackManager.isTrackLoaded()) {
                        trackManager.unloadTrack();
                    }
                    trackManager.loadTrack(trackEntry);
                    // The viewport for the track is applied later by applyMapMode, once the map
                    // has its size.
                    pendingAction = 2;
                }
                break;

            case 3:
                if (poi != null) {
                    services.getPositionManager().setHome(poi.getPos());
                }
                // Runs even without a POI, so the map still moves to the existing home.
                resetMapView();
                break;

            case 2:
                if (poi != null) {
                    services.getPositionManager().storeCoord(poi.getPos(), poi.getName());
                }
                // Set even when no POI came, so applyMapMode then centers on whatever coordinate
                // is already stored.
                pendingAction = 1;
                break;
        }
    }

    /**
     * Shows the rationale for using the location in the background once
     * (and remembers that), otherwise opens the location request directly.
     */
    private void requestBackgroundLocation() {
        // The first call shows the rationale dialog, which records that it was shown. Later calls
        // go straight to the location settings.
        if (needsBackgroundPermission()) {
            new LocationPermissionDialog().show(getActivity());
        } else {
            openLocationSettings();
        }
    }

    /**
     * Selects an initially available dataset. If exactly one dataset is
     * registered or only one is selectable, this dataset is activated directly.
     */
    private void handleInitialDataset() {
        MapFileManager mapFileManager = services.getMapFileManager();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String currentDatasetPath = preferences.getString(PrefKeys.getMapFileKey(), null);
        // Nothing more happens when the stored path selects successfully; otherwise the entry
        // counts decide. Example: three entries with one selectable activate that selectable one,
        // while a single entry with none selectable tries entry 0.
        if (currentDatasetPath == null || !mapFileManager.selectFile(currentDatasetPath)) {
            Toast toast = null;
            final int totalEntries = mapFileManager.size();
            final int selectableEntries = mapFileManager.countSelectable();
            if (totalEntries == 0) {
                toast = Toast.makeText(getActivity(),
                        StringResources.valueDatasets_none, Toast.LENGTH_SHORT);
            } else if (totalEntries == 1 || selectableEntries == 1) {
                // When exactly one entry is selectable, that entry wins even if more entries
                // exist; otherwise the single registered entry is used.
                MapFileManager.MapFileEntry entry = (selectableEntries == 1) ?
                        mapFileManager.getSelectableEntry(0) :
                        mapFileManager.getEntry(0);
                // The path is stored only after activation succeeds, so a failed entry is tried
                // again on the next call.
                if (mapFileManager.select(entry.getKey())) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(PrefKeys.getMapFileKey(), entry.getFile().getAbsolutePath());
                    editor.apply();
                } else {
                    Log.w(TAG, "handleInitialDatasetSelection: activation of dataset failed");
                }
            } else {
                // With several choices the user is sent to the settings to pick one, and a long
                // toast tells them to choose a dataset.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                toast = Toast.makeText(getActivity(),
                        StringResources.chooseDataset, Toast.LENGTH_LONG);
            }
            if (toast != null) {
                toast.show();
            }
        }
    }

    /**
     * Returns whether a home position is available.
     */
    private boolean hasHome() {
        // Needs a dataset as well as a stored home.
        return hasDataset && services.getPositionManager().getHome() != null;
    }

    /**
     * Dismisses stamp related dialogs.
     */
    private void dismissStampDialogs() {
        if (stampsEnabled) {
            stampPresenter.dismiss();
        }
    }

    /**
     * Returns whether the last known and the current orientation differ.
     */
    private boolean orientationChanged() {
        // Used in onStop to tell a rotation apart from leaving the screen.
        return lastOrientation != getOrientation();
    }

    /**
     * Returns whether the screen is currently on or off.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isScreenOn() {
        // isInteractive exists from API 20 on; older versions use isScreenOn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isScreenOn();
        } else {
            return powerManager.isInteractive();
        }
    }

    /**
     * Loads all necessary data when the map screen becomes
     * visible (again) and the dimensions are known.
     */
    private void refreshMap() {
        // The stale-track check runs before applyMapMode. A track replaced while the screen was
        // away is therefore cleared before any pending action uses loadedTrackId.
        refreshTrackPosition();
        applyMapMode();
    }

    private void openLocationSettings() {
        services.getBackgroundPermission().showLocationSettings(getActivity());
    }

    /**
     * Returns whether the rationale for using the location in the background
     * has not been shown yet.
     */
    private boolean needsBackgroundPermission() {
        // Defaults to false, so the rationale counts as not yet shown until
        // LocationPermissionDialog stores true.
        return !preferences.getBoolean(PrefKeys.backgroundLocationKey(), false);
    }

    private void showStampDialog(Poi currentPoi) {
        if (stampsEnabled) {
            // The dialog callback passes a read tag back to onStampTag.
            stampPresenter.showCloseToInfostation(getActivity(),
                    currentPoi, this::onStampTag);
        }
    }

    /**
     * Displays the layout with or without elevation profile:
     * one of the two views is visible at a time.
     */
    private void showProfileView(boolean show) {
        if (show) {
            // Hiding one layout before showing the other keeps exactly one of them visible.
            withoutProfileView.setVisibility(View.GONE);
            withProfileView.setVisibility(View.VISIBLE);
        } else {
            withProfileView.setVisibility(View.GONE);
            withoutProfileView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the stamp process if the map supports stamp functions.
     */
    private void startStampRead() {
        if (stampsEnabled) {
            // Passes whether NFC is unavailable, and routes the read tag to onStampTag.
            stampPresenter.showStampDialog(getActivity(),
                    0, stampModel.isNfcUnavailable(),
                    this::onStampTag);
        }
    }

    private void navigateToInfo(Poi poi) {
        if (stampsEnabled) {
            // The result dialog is told whether a POI was found. Navigation to the POI info
            // screen, titled with the info points string, is deferred to the dialog's callback.
            stampPresenter.showNfcTagResult(getActivity(), poi != null,
                    () -> {
                        NavController navController = NavHostFragment.findNavController(this);
                        AppNavDirections.ActionPoiinfo action = AppNavDirections.actionPoiinfo(poi);
                        action.setTitleStringId(StringResources.navInfopoints);
                        navController.navigate(action);
                    });
        }
    }

    /**
     * Processes a received stamp tag to find the matching POI and shows
     * the result.
     */
    private void onStampTag(String tag) {
        if (stampsEnabled && tag != null) {
            // The stored tag is cleared before processing. When that null value comes back here,
            // the null check drops it.
            stampModel.setStampTag(null);
            dismissStampDialogs();
            Poi poi = stampModel.findPoi(tag);
            if (poi != null) {
                // A found POI stops NFC reading and is marked as recorded in the native layer
                // before its info is shown. An unknown tag only shows the not-found result.
                stampModel.setNfcReading(false);
                JNIGlue.getInstance().markRecordedTag(tag);
                navigateToInfo(poi);
            } else {
                navigateToInfo(null);
            }
        }
    }

    /**
     * Applies a new stamp mode: marks drive by tags as recorded, shows the
     * dialog for the first POI to acknowledge or starts/stops the NFC read.
     */
    private void handleStampMode(StampMode mode) {
        if (!stampsEnabled) {
            return;
        }
        updateStampItem();
        // NFC reading is on exactly when the mode is NFC, and this is set before any mode-specific
        // step.
        boolean nfcEnabled = (mode == StampMode.NFC);
        stampModel.setNfcReading(nfcEnabled);
        if (mode == StampMode.DRIVE_BY) {
            // Each drive-by POI is marked as recorded through its own stamp tag.
            for (Poi poi : stampModel.getDriveByPois()) {
                JNIGlue.getInstance().markRecordedTag(poi.getStampTag());
            }
        } else if (mode == StampMode.ACK) {
            Poi firstPoi = stampModel.getFirstStampPoi();
            if (firstPoi != null) {
                showStampDialog(firstPoi);
            }
        } else if (nfcEnabled) {
            // The ack flag keeps repeated NFC mode reports from reopening the read dialog. A mode
            // other than the three handled ones resets the flag and closes stamp dialogs.
            if (!stampModel.isAcked()) {
                stampModel.setAck(true);
                startStampRead();
            }
        } else {
            stampModel.setAck(false);
            dismissStampDialogs();
        }
    }

    /**
     * Reads the profile settings and shows the profile layout if a profile
     * is available and enabled.
     */
    private void applyDisplayPreferences(SharedPreferences preferences) {
        // The PrefKeys defaults apply when the keys are unset.
        boolean showProfile = preferences.getBoolean(PrefKeys.profileSettingKey(), PrefKeys.profileSettingDefault());
        boolean showRange = preferences.getBoolean(PrefKeys.showRangeKey(), PrefKeys.showRangeDefault());
        showProfileSetting = showProfile;
        elevationView.setShowRange(showRange);
        // Without a delivered profile the layout stays as it is; the cached setting still takes
        // effect at the next onProfile.
        if (profileShown) {
            showProfileView(hasElevation && showProfile);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setFindItemVisible(boolean visible) {
        MenuItem item = findItem;
        if (item != null) {
            // Before API 11 the item is only enabled or disabled; later versions hide and show it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                item.setEnabled(visible);
            } else {
                item.setVisible(visible);
            }
        }
    }

    private void fillSearchOptions() {
        searchOptionStates.clear();
        // Only the track course option gets a state here, taken from the search manager's track
        // search support.
        searchOptionStates.put(StringResources.findTrackCourse, services.getSearchManager().supportsTrackSearch());
    }

    private void updateJumpHomeItem(MenuItem item) {
        if (item != null) {
            item.setVisible(hasDataset && hasHome());
        }
    }

    private void resetMapView() {
        // Without a dataset the map is left unchanged.
        if (hasDataset) {
            mapView.showHome();
        }
    }

    private void updateFindItem() {
        // Called from onResume and onReady. When no dataset exists, it disables and hides the find
        // item and retries the initial dataset choice.
        if (DatasetUtils.hasDataset()) {
            setFindItemVisible(true);
        } else {
            MenuItem item = findItem;
            if (item != null) {
                item.setEnabled(false);
            }
            setFindItemVisible(false);
            handleInitialDataset();
        }
    }

    private void applyKeepScreenOn(SharedPreferences preferences) {
        // With power saving on, the screen may turn off; with it off, the map view keeps the
        // screen on.
        boolean powerSave = preferences.getBoolean(PrefKeys.powerSaveKey(), PrefKeys.powerSaveDefault());
        mapView.setKeepScreenOn(!powerSave);
    }

    /**
     * Executes the pending map action and resets it.
     */
    private void applyMapMode() {
        // Action 1 centers on the stored coordinate, action 2 fits the loaded track, and anything
        // else centers on the current position. The action is then reset to 0.
        int action = pendingAction;
        if (action == 1) {
            PositionManager positionManager = services.getPositionManager();
            positionManager.setNavigating(true);
            // Navigation is switched on, with the stored coordinate as the manual position, before
            // the map centers on it.
            positionManager.setManualCoord(positionManager.getStore());
            mapView.centerOnStored();
        } else if (action == 2) {
            // A fresh viewport is made for each call. It needs the measured map width and height,
            // which is why onResume defers this work until layout.
            TrackViewport viewport = new TrackViewport(services.getTrackManager());
            DirectedCoord coord = viewport.calculate(loadedTrackId, mapView.getWidth(), mapView.getHeight());
            PositionManager positionManager = services.getPositionManager();
            positionManager.setNavigating(true);
            positionManager.setManualCoord(coord);
            // The zoom level comes from the viewport and is at most 7.
            mapView.showPosition(loadedTrackId, coord, viewport.getZoomLevel());
            services.getTrackManager().markRestoring(loadedTrackId);
        } else {
            mapView.centerOnCurrent();
        }
        pendingAction = 0;
    }

    private void updateStampItem() {
        MenuItem item = stampItem;
        if (item != null) {
            boolean visible = false;
            if (stampsEnabled && stampModel.getMode() == StampMode.NFC) {
                visible = true;
            }
            item.setVisible(visible);
        }
    }

    /**
     * Clears the track views if the track manager loaded another track meanwhile.
     */
    private void refreshTrackPosition() {
        // Example: with lastLoadCount 3, a manager count of 4 and loadedTrackId 12,
        // onTrackUnloaded(12) resets the track views and sets the id back to -1.
        long loadCount = services.getTrackManager().getLoadCount();
        if (loadCount != lastLoadCount) {
            long trackId = loadedTrackId;
            if (trackId != -1L) {
                onTrackUnloaded(trackId);
            }
        }
        // Recorded in every case, so the next call compares against the latest count.
        lastLoadCount = loadCount;
    }

    private void setTracksItemVisible(boolean visible) {
        MenuItem item = tracksItem;
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private void showTrackMatch(TrackMatch match) {
        if (match.isMatched()) {
            // On a match both views show direction, multiplicity and distance; without a match
            // they show only the direction.
            progressButton.setTrackMatch(match.isBackward(), match.isMulti(), match.getDistance());
            elevationView.setRangeMode(match.isBackward(), match.isMulti(), match.getDistance());
        } else {
            progressButton.setTrackNoMatch(match.isBackward());
            elevationView.setTrackNoMatch(match.isBackward());
        }
    }

    /**
     * Registers with the app holders and sets up the stamp model if stamps
     * are enabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs first, and the stamp setup below uses the value stampsEnabled has after
        // it.
        AppHolders.getInjector().injectMapFragment(this);
        AppHolders.getAppHolder().addListener(this);
        if (stampsEnabled) {
            stampModel = new ViewModelProvider(getActivity()).get(StampViewModel.class);
            // Mode changes go to handleStampMode and delivered tags go to onStampTag, both tied to
            // this fragment's lifecycle.
            stampModel.observeMode(this, this::handleStampMode);
            stampModel.getStampTagLive().observe(this, this::onStampTag);
            stampPresenter = new StampDialogs();
        }
        // Required for onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected to be
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * Creates the options menu.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(MenuIds.options_map, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Kept so that later callbacks can change item visibility outside the menu methods.
        findItem = menu.findItem(IdRes.find);
        tracksItem = menu.findItem(IdRes.tracks);
        stampItem = menu.findItem(IdRes.stamp);

        // Find is visible only with a dataset, and tracks only with a loaded track.
        setFindItemVisible(DatasetUtils.hasDataset());
        setTracksItemVisible(services.getTrackManager().isTrackLoaded());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // services is assigned here, before any other step below uses it.
        services = ((BaseActivity)getActivity()).getAppComponent();
        busyIndicator = view.findViewById(IdRes.busy);
        // Shown until a plot arrives; onResume evaluates it again.
        busyIndicator.setVisibility(View.VISIBLE);

        handleInitialDataset();

        progressButton = view.findViewById(IdRes.progress);
        progressButton.setOnClickListener(this);

        // instantiate elevation profile ...
        elevationView = view.findViewById(IdRes.profile);

        withProfileView = view.findViewById(IdRes.withProfile);
        withoutProfileView = view.findViewById(IdRes.withoutProfile);

        // ... and sensors
        orientationSensors = new OrientationSensors(getActivity());

        // instantiate components related to the map view
        zoomController = services.getPlotRenderer().getZoomSource();
        zoomInButton = view.findViewById(IdRes.zoomIn);
        zoomOutButton = view.findViewById(IdRes.zoomOut);
        backButton = view.findViewById(IdRes.back);
        scaleView = view.findViewById(IdRes.scale);
        secondScaleView = view.findViewById(IdRes.scale2);

        mapView = view.findViewById(IdRes.map);
        mapView.setOnPositionSelectedListener(this);

        CompassView compassView = view.findViewById(IdRes.compass);
        // The map drives the compass and reads the orientation sensors that onResume acquires.
        mapView.setCompass(compassView);
        mapView.setSensors(orientationSensors);

        // Shows home once the map view exists, if a dataset is present.
        resetMapView();

        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // media controller anchored to the map
        audioPlayer = services.getAudioPlayer();
        anchoredPopup = new PlayerMediaController(getActivity(), audioPlayer);
        anchoredPopup.setAnchorView(mapView);

        // The pending action is reset here, before the arguments below are handled; in the other
        // order, the action set by handleResult would be lost.
        findItem = null;
        lastOrientation = getOrientation();
        pendingAction = 0;
        loadedTrackId = -1;
        lastLoadCount = -1;
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // An update dialog left by a previous instance is found by its tag and reused instead of
        // creating a second one.
        Fragment fragment = getActivity().getSupportFragmentManager().
                findFragmentByTag("UpdateInfoDialog");

        updateInfoDialog = (fragment == null) ?
                new UpdateInfoDialog() : (UpdateInfoDialog)fragment;

        MapFragmentArgs args = MapFragmentArgs.fromBundle(getArguments());
        int command = args.getMapCommand();
        // A command of -1 means none. The arguments are cleared after handling, so a re-created
        // view does not run the same command again.
        if (command != -1) {
            handleResult(command, args);
            getArguments().clear();
        }
    }

    /**
     * Creates the fragment view.
     * This returns the layout to be displayed.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout holds both profile variants and the map controls looked up in onViewCreated.
        return inflater.inflate(LayoutRes.fragment_map, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sensors are released, the map is hidden if the screen went off, and NFC reading is
        // paused until onResume.
        orientationSensors.release();
        mapView.setVisibility((isScreenOn()) ? View.VISIBLE : View.INVISIBLE);
        services.removeListener(this);
        // The position is saved every time the screen pauses.
        services.getPositionManager().savePosition();
        if (stampsEnabled) {
            stampModel.setNfcReading(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Item visibility is refreshed every time the menu is about to be shown.
        setTracksItemVisible(services.getTrackManager().isTrackLoaded());
        updateJumpHomeItem(menu.findItem(IdRes.jumpHome));
        updateStampItem();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The busy indicator stays shown until the renderer has produced a bitmap.
        if (services.getPlotRenderer().getBitmap() == null) {
            busyIndicator.setVisibility(View.VISIBLE);
        } else {
            busyIndicator.setVisibility(View.GONE);
        }
        services.addListener(this);
        updateFindItem();
        applyKeepScreenOn(preferences);
        applyDisplayPreferences(preferences);
        orientationSensors.acquire();
        mapView.setVisibility((isScreenOn()) ? View.VISIBLE : View.INVISIBLE);
        // A width of 0 means layout has not run yet, and applyMapMode would then compute the track
        // viewport from a zero size, so the work is deferred.
        if (mapView.getWidth() > 0) {
            refreshMap();
            onZoomChanged();
            if (audioPlayer.isPrepared() && !anchoredPopup.isShowing()) {
                anchoredPopup.show(0);
            }
        } else {
            // the map dimensions are known only after layout
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs the same steps as the immediate branch, then removes itself so
                            // it fires once per deferral.
                            refreshMap();
                            onZoomChanged();
                            if (audioPlayer.isPrepared() && !anchoredPopup.isShowing()) {
                                anchoredPopup.show(0);
                            }
                            //noinspection deprecation
                            getActivity().findViewById(IdRes.map).
                                    getViewTreeObserver().
                                    removeGlobalOnLayoutListener(this);
                        }
                    }
            );
        }
        // NFC reading resumes only in NFC mode, matching the pause in onPause.
        if (stampsEnabled && (stampModel.getMode() == StampMode.NFC)) {
            stampModel.setNfcReading(true);
        }
    }

    /**
     * Receives the result from the child activities and notifies the
     * settings store when a download or an update has finished.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 6 and 7 are the ones passed to startInstall in onDownloaded and to
        // startUpdate in onUpdateRequested. The result code and data are not used.
        switch(requestCode) {
            case 6:
                services.getSettingsStore().onDownloadFinished();
                break;
            case 7:
                services.getSettingsStore().onUpdateFinished();
                break;
        }
    }

    /**
     * Handles selection of the search options and opens the selected finder.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        NavController navController;
        NavDirections action;
        // Translates the clicked position back to the option's string id; the -1 for an unknown
        // position falls through to the return.
        int id = searchOptionIds.get(which, -1);
        if (id == StringResources.findPlaces) {
            navController = NavHostFragment.findNavController(this);
            action = MapFragmentDirections.actionToFindCity();
        } else if (id == StringResources.findTrackCourse) {
            navController = NavHostFragment.findNavController(this);
            action = MapFragmentDirections.actionToFindTrackCourse();
        } else if (id == StringResources.findCategory) {
            navController = NavHostFragment.findNavController(this);
            action = MapFragmentDirections.actionToFindCategory();
        } else if (id == StringResources.findName) {
            navController = NavHostFragment.findNavController(this);
            action = MapFragmentDirections.actionToFindName();
        } else {
            return;
        }
        navController.navigate(action);
    }

    /**
     * Handles the click events on the progress view, zoom controls
     * and back button.
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the view id; unknown ids are only logged.
        int id = view.getId();
        TrackMatch match;
        if (id == IdRes.progress) {
            Log.d(TAG, "onClick(): progress");
            match = services.getTrackManager().toggleDirection(loadedTrackId);
            // When toggleDirection returns null, the views and the map are left unchanged.
            if (match != null) {
                showTrackMatch(match);
                mapView.refresh();
            }
        } else if (id == IdRes.zoomIn) {
            Log.d(TAG, "onClick(): zoom in");
            zoomController.zoomOut();
        } else if (id == IdRes.zoomOut) {
            Log.d(TAG, "onClick(): zoom out");
            zoomController.zoomIn();
        } else if (id == IdRes.back) {
            Log.d(TAG, "onClick(): back");
            // Back restarts track matching and recenters the map.
            services.getTrackManager().startMatching();
            mapView.recenter();
        } else {
            Log.d(TAG, "got click from " + id);
        }
    }

    /**
     * Handles the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        TrackManager trackManager;
        // Every handled item returns true; other items go to the superclass.
        if (id == IdRes.find) {
            onSearchRequested();
        } else if (id == IdRes.trackUnload) {
            trackManager = services.getTrackManager();
            if (trackManager.isTrackLoaded()) {
                // Asks for confirmation; the dialog unloads the track when yes is chosen.
                new RemoveTrackDialog().showDialog(getActivity());
            }
        } else if (id == IdRes.trackShow) {
            trackManager = services.getTrackManager();
            if (trackManager.isTrackLoaded()) {
                // The map is already laid out here, so the track view is applied at once through
                // refreshMap.
                pendingAction = 2;
                refreshMap();
            }
        } else if (id == IdRes.trackInfo) {
            trackManager = services.getTrackManager();
            // Opens the track info screen with its load button disabled.
            if (trackManager.isTrackLoaded() && trackManager.hasTrack()) {
                NavController navController = NavHostFragment.findNavController(this);
                MapFragmentDirections.TrackInfoDirections directions =
                        MapFragmentDirections.actionTrackInfo(trackManager.getTrack());
                directions.setLoadButtonEnabled(false);
                navController.navigate(directions);
            }
        } else if (id == IdRes.jumpHome) {
            mapView.centerOnHome();
        } else if (id == IdRes.stamp) {
            startStampRead();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The orientation is stored on each start so onStop can detect a rotation.
        lastOrientation = getOrientation();
        services.getPlotRenderer().addObserver(this);
        // Runs before the fragment registers as track listener, so track changes made while
        // stopped are caught through the load count.
        refreshTrackPosition();
        services.getTrackManager().addListener(this);
        services.getTrackManager().addMatchListener(this);
        services.getTrackManager().addElevationListener(this);
        services.getPositionManager().addModeListener(this);
        services.getSettingsStore().addUpdateListener(this);
        services.getSettingsStore().addDownloadListener(this);
        zoomController.addListener(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        services.getNotifier().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // During a rotation the orientation differs from the stored one, so prepared audio keeps
        // playing; in other cases leaving the screen stops it.
        if (!orientationChanged() && audioPlayer.isPrepared()) {
            audioPlayer.stop();
        }
        anchoredPopup.hide();
        // Listeners added in onStart are removed here, so their callbacks stop while the fragment
        // is not started.
        services.getPlotRenderer().removeObserver(this);
        services.getTrackManager().removeMatchListener(this);
        services.getTrackManager().removeElevationListener(this);
        services.getTrackManager().removeTrackListener(this);
        services.getPositionManager().removeModeListener(this);
        services.getSettingsStore().removeUpdateListener(this);
        services.getSettingsStore().removeDownloadListener(this);
        zoomController.removeListener(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        services.getNotifier().removeListener(this);
    }

    /**
     * Initializes a search on the map, making a quick selection
     * of possible search categories.
     *
     * @see SearchRequestListener#onSearchRequested()
     */
    @Override
    public boolean onSearchRequested() {
        // Search needs a dataset; returning false tells the caller that no search dialog was
        // shown.
        boolean hasDataset = DatasetUtils.hasDataset();
        if (hasDataset) {
            // Option states are refreshed and the id map rebuilt each time, so the positions match
            // the options offered in this dialog.
            fillSearchOptions();
            searchOptionIds.clear();
            CharSequence[] options = FormatUtils.filterTextArray(getResources(), ArrayRes.findOptions,
                    searchOptionStates, searchOptionIds);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The fragment itself is the item listener, so onClick(DialogInterface, int) handles
            // the pick.
            builder.setTitle(StringResources.find_).
                    setItems(options, this);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            Toast toast = Toast.makeText(getActivity(), StringResources.noDatasetToSearch, Toast.LENGTH_SHORT);
            toast.show();
        }
        return hasDataset;
    }

    /**
     * Called when the preferences change. Applies the screen setting or
     * the profile display settings.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the power save, profile and range keys cause work; other keys are ignored.
        if (PrefKeys.powerSaveKey().equals(key)) {
            applyKeepScreenOn(preferences);
        } else if (PrefKeys.profileSettingKey().equals(key) ||
                PrefKeys.showRangeKey().equals(key)) {
            applyDisplayPreferences(preferences);
        }
    }

    /**
     * Updates the scale views after the zoom changed.
     */
    @Override
    public void onZoomChanged() {
        // One inverse scale feeds both scale bars and the profile, keeping them in step.
        double scale = zoomController.getInverseScale();
        scaleView.setScale(scale);
        secondScaleView.setScale(scale);
        elevationView.setScale(scale);
    }

    @Override
    public void onZoomCapabilitiesChanged(boolean canZoomIn, boolean canZoomOut) {
        zoomInButton.setEnabled(canZoomIn);
        zoomOutButton.setEnabled(canZoomOut);
    }

    /**
     * Takes the new profile and shows the layout with elevation profile
     * if the profile is not null and enabled in the settings. The other view
     * is hidden.
     */
    @Override
    public void onProfile(ElevationProfile profile) {
        // Example: with hasElevation true and a profile present, the profile layout appears only
        // if showProfileSetting is also true. A null profile clears the view and shows the plain
        // layout.
        profileShown = (hasElevation && profile != null);
        elevationView.setElevationProfile(profileShown ? profile : null);
        showProfileView(profileShown && showProfileSetting);
    }

    @Override
    public void onChanged() {
        requestBackgroundLocation();
    }

    /**
     * Shows the new match and makes the progress button visible.
     *
     * @see TrackMatchListener#onMatch(TrackMatch)
     */
    @Override
    public void onMatch(TrackMatch match) {
        showTrackMatch(match);
        // The progress button appears on the first match and stays until the track is unloaded.
        if (!progressButton.isVisible()) {
            progressButton.show();
        }
    }

    /**
     * Hides the profile view if the current track has been cleared.
     */
    @Override
    public void onTrackCleared() {
        showProfileView(false);
    }

    /**
     * Remembers the loaded track, shows its length unless it matches the
     * current position and asks for background location.
     */
    @Override
    public void onTrackLoaded(long trackId) {
        loadedTrackId = trackId;
        TrackManager trackManager = services.getTrackManager();
        // Updating the count here keeps refreshTrackPosition from clearing the track that was just
        // loaded.
        lastLoadCount = trackManager.getLoadCount();
        setTracksItemVisible(true);
        // The length toast is skipped when the track matches the current position, and when the
        // fragment has no activity.
        if (!trackManager.isMatchingTrack(trackId)) {
            double trackLength = trackManager.getLength(trackId);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(StringResources.trackLength, DistanceFormatter.formatDistance(trackLength, getActivity())),
                        Toast.LENGTH_LONG).show();
            }
        }
        requestBackgroundLocation();
    }

    /**
     * Shows the selected track position and the current match.
     */
    @Override
    public void onTrackSelected(long trackId) {
        TrackManager trackManager = services.getTrackManager();
        // Matching is started for the position update and the recenter, then disabled again at the
        // end.
        trackManager.startMatching();
        mapView.showPosition(trackId, services.getPositionManager().getCurrentCoord(), zoomController.getLevel());
        if (trackManager.isBackwards()) {
            TrackMatch match;
            // Toggles until the manager reports a backward match, then shows that match.
            do {
                match = trackManager.toggleDirection(trackId);
            } while (!match.isBackward());
            showTrackMatch(match);
        }
        mapView.recenter();
        trackManager.disableMatching();
        requestBackgroundLocation();
    }

    /**
     * Resets the track related views after the track has been removed.
     */
    @Override
    public void onTrackUnloaded(long trackId) {
        // Resets all track views and forgets the id; refreshTrackPosition also uses this for stale
        // tracks.
        progressButton.hide();
        showProfileView(false);
        mapView.clearTrack(trackId);
        elevationView.setElevationProfile(null);
        setTracksItemVisible(false);
        loadedTrackId = -1L;
    }

    /**
     * Hides or shows the back button.
     */
    @Override
    public void onModeChanged(boolean matching) {
        // INVISIBLE keeps the button's space in the layout.
        backButton.setVisibility((matching) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDownloaded(int module, String url, String filename) {
        // Only module 1 is installed; request code 6 brings the result back to onActivityResult.
        if (module == 1) {
            services.getSettingsStore().startInstall(this, url, filename, 6);
        }
    }

    @Override
    public void onUpdateRequested(int module) {
        if (module == 1) {
            // Request code 7 brings the result back to onActivityResult, which reports the update
            // as finished.
            services.getSettingsStore().startUpdate(this, 7);
        }
    }

    @Override
    public void onDownloadProgress(int module) {
    }

    @Override
    public void onUpdateStatus(int module, Status status) {
        SettingsStore settingsStore = services.getSettingsStore();
        // The dialog is shown for any failure, or for a verified module 2 when no update is
        // pending.
        if (status.isFailed() || (module == 2 && status.getState() == Status.State.Verified &&
                !settingsStore.isUpdatePending())
        ) {
            Dialog dialog = updateInfoDialog.getDialog();
            // Skipped while the dialog is already showing, so repeated statuses do not open it
            // twice.
            if (dialog == null || !dialog.isShowing()) {
                updateInfoDialog.setup(module, status, settingsStore.getUpdateInfo(module));
                updateInfoDialog.show(getActivity().getSupportFragmentManager(), "UpdateInfoDialog");
                if (!status.isFailed()) {
                    // Only successful statuses are marked handled; a failure can be shown again.
                    settingsStore.markHandled();
                }
            }
        }
    }

    @Override
    public void onReady() {
        // Once the components are ready, the find item and the dataset choice are evaluated again.
        updateFindItem();
    }

    @Override
    public void onPositionSelected(DirectedCoord pos, int radiusMeters) {
        // The selected position and radius are passed unchanged to the nearby screen.
        NavHostFragment.findNavController(this).navigate(MapFragmentDirections.actionShowNearby(pos, radiusMeters));
    }

    @Override
    public void onPlotChanged(PlotState state) {
        // Any plot hides the busy indicator; it is shown again only by view creation or by
        // onResume without a bitmap.
        busyIndicator.setVisibility(View.GONE);
    }

    /**
     * Calculates the center and zoom level to show a whole track.
     */
    private static class TrackViewport {
        // approximate meters per degree of latitude
        private static final double METERS_PER_DEGREE = 111111.11111111111;

        /**
         * Zoom level chosen by the last calculate call.
         */
        private int zoomLevel;
        /**
         * Bounds filled in place by TrackManager.getBounds.
         */
        private final Coord min = new Coord(0.0, 0.0);
        private final Coord max = new Coord(0.0, 0.0);
        /**
         * Filled by loadBounds or by the anchor lookup; calculate returns this same instance.
         */
        private final DirectedCoord center = new DirectedCoord();
        private final TrackManager trackManager;

        public TrackViewport(TrackManager trackManager) {
            this.trackManager = trackManager;
        }

        private int findZoomLevel(long trackId, int width, int height) {
            // Example: a track spanning 0.02 degrees of longitude at latitude 60 (cosine 0.5)
            // gives about 0.02 × 111111 × 0.5 ≈ 1111 m. The center must already be set by
            // loadBounds.
            double extentX = (max.getLongitude() - min.getLongitude()) * METERS_PER_DEGREE * center.cosLatitude();
            double extentY = (max.getLatitude() - min.getLatitude()) * METERS_PER_DEGREE;
            for (int level = MapScale.minIndex(); level <= MapScale.maxIndex(); level++) {
                int size = (int) MapScale.scaleForIndex(level);
                // size * width / height is integer math: with size 2000, width 1080 and height
                // 1920 it gives 1125 m of horizontal cover, which is compared with extentX, while
                // size alone is compared with extentY. The first index in ascending order that
                // covers both is returned.
                if (size * width / height >= extentX && size >= extentY) {
                    return level;
                }
            }
            // If no level fits, 9 is returned, and calculate then replaces it with the anchor at
            // level 7.
            return 9;
        }

        private void loadBounds(long trackId) {
            trackManager.getBounds(trackId, min, max);
            // The center is the midpoint of the box; latitudes 50.0 and 50.2, for example, give
            // 50.1.
            center.set((min.getLatitude() + max.getLatitude()) / 2.0, (min.getLongitude() + max.getLongitude()) / 2.0);
        }

        public DirectedCoord calculate(long trackId, int width, int height) {
            // Bounds must be loaded first, because findZoomLevel reads min, max and the center's
            // latitude.
            loadBounds(trackId);
            int level = findZoomLevel(trackId, width, height);
            // Levels above 7, including the fallback 9, switch to the anchor at level 7.
            if (level > 7) {
                // too large to fit: start at the track's start point instead
                trackManager.getAnchor(trackId, center);
                zoomLevel = 7;
            } else {
                zoomLevel = level;
            }
            return center;
        }

        public int getZoomLevel() {
            return zoomLevel;
        }
    }

    /**
     * Shows the rationale for using the location in the background once.
     */
    private class LocationPermissionDialog implements DialogInterface.OnClickListener {
        public void show(Context context) {
            new AlertDialog.Builder(context).setTitle(StringResources.titleLocation)
                    .setMessage(StringResources.rationaleGPSBackground)
                    .setNeutralButton(android.R.string.ok, this).show();
            // The shown flag is stored when the dialog opens, not when it is confirmed, so a
            // dismissed dialog still counts as shown.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PrefKeys.backgroundLocationKey(), true);
            editor.apply();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Only the neutral OK button leads to the location settings.
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                openLocationSettings();
            }
        }
    }

    /**
     * Asks whether the loaded track should be removed.
     */
    private class RemoveTrackDialog implements DialogInterface.OnClickListener {
        public void showDialog(Context context) {
            new AlertDialog.Builder(context).setMessage(StringResources.askRemoveTrack)
                    .setPositiveButton(android.R.string.yes, this)
                    .setNegativeButton(android.R.string.no, this).show();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Only yes unloads the track; no just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                services.getTrackManager().unloadTrack();
            }
        }
    }
}
