/*
 * Bridges the app to a native engine held in a library loaded when the class initializes. One
 * shared instance implements the dataset, geofence, plotting, POI, GPS, search, navigation,
 * track-matching, version and track-interactor interfaces, and nearly every method is a native
 * call. Callers get that instance through getInstance, which runs the native init once before the
 * instance becomes visible to other threads. Track interactor methods return nothing and deliver
 * results by invoking the supplied Callback, and searches hand their requestId back to that
 * callback. Track handling methods address a track by a long handle.
 */
package de.valrovik.lib;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.BrowseTracks;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.domain.interactor.track.GetTrackImage;
import de.valrovik.domain.interactor.track.GetTrackMetaData;
import de.valrovik.domain.interactor.track.LoadTrack;
import de.valrovik.domain.interactor.track.LookupTrack;
import de.valrovik.domain.interactor.track.SearchTracks;
import de.valrovik.domain.interactor.track.UnloadTrack;
import de.valrovik.lib.geofence.Area;
import de.valrovik.lib.geofence.GeofenceRepository;
import de.valrovik.lib.geofence.Status;
import de.valrovik.lib.info.Image;
import de.valrovik.lib.map.PlotResult;
import de.valrovik.lib.map.Plotter;
import de.valrovik.lib.search.ICancelTester;
import de.valrovik.lib.search.INameSearch;
import de.valrovik.lib.search.SearchBackend;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.track.TrackMatch;
import de.valrovik.lib.track.TrackMatcher;
import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.BuildVersionSource;
import de.valrovik.lib.version.LicenceInfo;

import java.util.Map;

@SuppressWarnings("unused")
public class JNIGlue implements DatasetService, GeofenceRepository, Plotter, PoiProvider, GpsListener, SearchBackend, NavigationService,
                                TrackMatcher, BuildVersionSource,
                                BrowseTracks, GetTrackDescription, LoadTrack, UnloadTrack, SearchTracks
{
    /**
     * Loads the native library once, during class initialization, before any native method here
     * can run; if the library cannot be found, class initialization fails with an
     * UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("valrovik");
    }

    /**
     * Volatile, so a thread that reads a non-null reference also sees the instance fully
     * constructed and initialized; the double-checked locking in getInstance depends on this.
     */
    private static volatile JNIGlue INSTANCE;

    /**
     * Creates the singleton lazily. The first, unsynchronized check avoids taking the lock once
     * the instance exists, and the second check inside the lock stops two threads that both saw
     * null from each creating and initializing an engine.
     */
    public static JNIGlue getInstance()
    {
        if (INSTANCE == null)
        {
            synchronized (JNIGlue.class)
            {
                if (INSTANCE == null)
                {
                    // publish the instance only after the native side is initialized
                    JNIGlue glue = new JNIGlue();
                    // If init throws, the exception propagates before INSTANCE is assigned, so
                    // INSTANCE stays null and the next call tries again.
                    glue.init();
                    INSTANCE = glue;
                }
            }
        }
        return INSTANCE;
    }

    private JNIGlue()
    {
        // private to avoid multiple instances of the engine
    }

    /**
     * Called only from getInstance, once, on the new instance before it is published.
     */
    private native void init();

    // dataset

    @Override
    public native boolean setDataset(@NonNull String path);
    @Override
    public native void setDatasetLocale(@NonNull String locale);
    @Override
    public native void releaseDataset();
    @Override
    public native void clearDataset();
    @Override
    public native boolean checkDataset(@NonNull String path);
    @Override
    @NonNull
    public native String datasetPath();
    @Override
    @NonNull
    public native String datasetVersion();
    @Override
    public native boolean hasDataset();
    @Override
    @NonNull
    public native Times datasetTimes();
    @Override
    @NonNull
    public native Times datasetTimesOf(@NonNull String datasetPath);
    @Override
    public native void setAppDataPath(@NonNull String path);

    // GPS

    @Override
    public native void setGPSPosition(DirectedCoord position, double speed, double accuracy, double altitude, double pdop, int status, long fixTime);
    @Override
    public native int jumpTo(@NonNull DirectedCoord target);

    // POI main api

    @Override
    @Nullable public native SearchResult[] findNearBy(Coord position, int range, ICancelTester cancelTester);
    /**
     * Like findNearBy, these POI finders may return null instead of an array, so callers must
     * check the result before iterating it.
     */
    @Override
    @Nullable public native SearchResult[] findName(Coord position, INameSearch nameSearch, int range, ICancelTester cancelTester);
    @Override
    @Nullable public native SearchResult[] findCategory(Coord position, int category, int range, ICancelTester cancelTester);
    @Override
    @Nullable public native SearchResult[] findByProperty(Coord position, @NonNull String property);
    @Override
    @Nullable public native SearchResult[] findCity(Coord position, INameSearch nameSearch, ICancelTester cancelTester);
    @Override
    public native boolean processPositions(TrackMatch[] positions);
    /**
     * POI detail lookups are keyed by the integer item id, and each one may return null.
     */
    @Override
    @Nullable public native Image poiPrimaryImage(int itemId);
    @Override
    @Nullable public native String poiShortDescription(int itemId);
    @Override
    @Nullable public native String specialPOIInfo(@NonNull int itemId, @NonNull String tag);
    @Override
    @Nullable public native Map< String, String > poiProperties(@NonNull int itemId);
    public native boolean isAudioOnlyPOI(@NonNull int itemId);
    /**
     * Declared non-null, unlike the lookups above, so callers can iterate the returned links
     * without a null check.
     */
    @NonNull
    public native String[] poiAudioLinks(int itemId);

    // categories & icons

    @Override
    @NonNull
    public native SparseArray< String > poiCategories(String catKey);
    /**
     * Like poiCategories, these return SparseArray maps keyed by integer ids; the values are
     * strings, except for poiCategoryMembers, which maps to int arrays.
     */
    @Override
    @NonNull
    public native SparseArray< String > poiTypes(String typeKey);
    @Override
    @NonNull
    public native SparseArray< String > poiCategoryKeys();
    @Override
    @NonNull
    public native SparseArray< String > poiTypeKeys();
    @Override
    @NonNull
    public native SparseArray< String > poiBitmapFiles();
    @Override
    @NonNull
    public native SparseArray< int[] > poiCategoryMembers();
    /**
     * Varargs, so any number of keys may be passed; calling it with none delivers an empty array.
     */
    @Override
    public native void setKeys(int ... key);

    @Override
    public native void setMetrics(int width, int height, int density);
    /**
     * The parameter order is screen width, then meters per full screen, then screen height, not
     * width and height side by side.
     */
    @Override
    public native void setScale(int screenWidth, int metersPerFullScreen, int screenHeight);

    // geofences

    @Override
    @Nullable public native Status[] checkGeofences(@NonNull Coord curPos);
    @Override
    public native Area[] getAllGeofences();
    @Override
    @Nullable public native Area[] getGeofencesForTrack(@NonNull TrackEntry trackEntry);
    @Override
    public native void setGeofences(@Nullable Area[] areas);

    // plot

    @Override
    public native boolean initPlotter(String mapFile, String styleFile);
    @Override
    public native void setPlotJumpPosition(Coord plotJumpPosition);
    @Override
    public native void setPlotGPSPosition(Coord gpsPosition);
    @Override
    public native void setPlotHomePosition(Coord homePosition);
    @Override
    public native void setPlotPosition(DirectedCoord plotPosition);
    @Override
    public native void setPlotDisplayOptions(boolean showTracks, boolean showPOIs, boolean[] categoryVisibility);
    @Override
    public native boolean plotMap(PlotResult plotResult);
    @Override
    public native int setPlotZoom(int zoom);
    @Override
    public native int resizePlotCanvas(int width, int height);
    @Override
    public native int getPlotCanvasSize();
    public native String activeABI();

    // track database

    public native void lookupTrack(@NonNull String path, LookupTrack.Callback callback);
    public native void trackMetaData(@NonNull TrackEntry entry, GetTrackMetaData.Callback callback);
    public native void primaryTrackImage(@NonNull TrackEntry entry, GetTrackImage.Callback callback);
    /**
     * Returns an int id, the same type that commitTrace and rollbackTrace take as their traceId.
     */
    public native int beginTrace(@NonNull String path);
    public native boolean commitTrace(int traceId);
    public native boolean rollbackTrace(int traceId);
    public native boolean isTagRecorded(@NonNull String tag);
    public native boolean markRecordedTag(@NonNull String tag);

    // track handling

    @Override
    public native void enableTrackMatching(long handle);
    /**
     * These methods take Coord objects from the caller and report status only through their
     * boolean result.
     */
    @Override
    public native boolean getTrackBounds(long handle, Coord min, Coord max);
    @Override
    public native boolean getTrackAnchor(long handle, @NonNull Coord trackAnchor);
    @Override
    public native double getTrackLength(long handle);
    @Override
    public native boolean toggleTrackDirection(long handle, TrackMatch newPos);
    @Override
    public native void setTrackVisible(long handle, boolean visible);

    // track database add-ons

    @Override
    public boolean supportsSearch()
    {
        // Constant true, so a caller that checks supportsSearch always goes on to the find methods
        // below.
        return true;
    }
    /**
     * Results come only through SearchTracks.Callback.onSearchResults, which receives the same
     * requestId, so replies to overlapping requests can be told apart.
     */
    @Override @Nullable public native void findTracksNearBy(int requestId, @NonNull Coord position, int range, @NonNull SearchTracks.Callback callback);
    @Override @Nullable public native void findMatchingTracksNearBy(int requestId, @NonNull String name, @NonNull Coord position, int range, @NonNull SearchTracks.Callback callback);
    @Override @Nullable public native void findTracksByCourse(int requestId, @NonNull String course, @NonNull SearchTracks.Callback callback);

    /**
     * Browsing calls also return nothing; the answer or the error arrives through
     * BrowseTracks.Callback.
     */
    @Override @Nullable public native void contents(@NonNull TrackEntry parentEntry, @NonNull BrowseTracks.Callback callback);
    @Override @Nullable public native void browserRoot(@NonNull BrowseTracks.Callback callback);
    @Override @Nullable public native void parentEntry(@NonNull TrackEntry entry, @NonNull BrowseTracks.Callback callback);

    /**
     * The result comes back through GetTrackDescription.Callback, whose onErrorLocaleNotSupported
     * also carries the requested locale string.
     */
    @Override
    public native void trackDescription(@NonNull TrackEntry entry, @NonNull String locale, @NonNull GetTrackDescription.Callback callback);
    /**
     * Load and unload each report through their own Callback type, and only LoadTrack.Callback has
     * error methods.
     */
    @Override
    public native void loadTrack(@NonNull TrackEntry entry, @NonNull LoadTrack.Callback callback);
    @Override
    public native void unloadTrack(@NonNull TrackEntry entry, @NonNull UnloadTrack.Callback callback);

    @Override
    public native LicenceInfo[] licenceInfos();
    @Override
    public native BuildVersion buildVersion(String item);
}
