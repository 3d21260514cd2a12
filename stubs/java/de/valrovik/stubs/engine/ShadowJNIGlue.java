/*
 * Stand-in for the valrovik native engine (libvalrovik.so) behind de.valrovik.lib.JNIGlue, which
 * can't be had here: a Robolectric shadow of JNIGlue, registered in robolectric.properties. It skips
 * JNIGlue's System.loadLibrary and implements the natives the app's jobs reach, computing the
 * answers from the dataset it was given (no map renderer, no routing):
 * - dataset: setDataset reads <dir>/entry.dat (format below); version and times come from its header;
 * - POIs, towns, categories and types: searches filter by name (INameSearch), type, property and
 *   radius in metres, rank by distance and poll the ICancelTester;
 * - geofences: entering/inside/leaving from the distance to each area and the previous check;
 * - tracks: browsing the folders (the root is the top folder), load/unload/lookup/description with
 *   elevation profile, bounds, length, anchor, and matching of the GPS position against each matched
 *   track (distance to it, the way left along it); search by course (the track's name);
 * - stamps: recorded tags, kept in <app data path>/recorded_tags.txt;
 * - plotter: plotMap fills an RGB_565 little-endian square canvas (size = larger screen side of
 *   setMetrics, markers scaled by its density) with a plain picture: background, visible loaded
 *   tracks, POI dots of the visible types, the own position and the jump/home markers, centred on
 *   the plot position, heading up, scale = MapScale.scaleForIndex(zoom) metres per view height;
 * - build version, ABI and licences: fixed build data of this stand-in, the device's first ABI.
 * setKeys keeps Robolectric's default (nothing): the product keys unlock nothing here.
 * One engine per JNIGlue instance, that is per process (under Robolectric: per sandbox, shared by
 * the tests like the app's other singletons); all calls are synchronized on it.
 *
 * Dataset format, entry.dat (UTF-8 plain text):
 *   Lines starting with '#' and blank lines are skipped. A line starting in column 0 opens a record,
 *   "<kind> [<id>]"; the indented lines that follow add "<key> <value>" pairs to it (keys may repeat).
 *   A key may carry a language, "name@en", used for that language instead of the plain key.
 *   Files are named relative to the dataset directory.
 *   dataset              first record. version <text>; built <ms since 1970> (Times start, compared
 *                        with dataset.xml's built); data <ms since 1970> (Times end)
 *   category <id>        key <preference key>; name <name>
 *   type <id>            category <category id>; key <preference key>; icon <file>; name <name>
 *   poi <id>             type <type id>; pos <lat> <lon>; name <name>; text <short description>;
 *                        image <file> (primary image); info <HTML file> (the info page; its
 *                        <img src="file"> are served inline as base64); audio <link> (repeatable,
 *                        relative to custom_data/ or a file: URI); audioonly (no value);
 *                        prop <key>[=<value>] (repeatable; without value a flag with value "yes"),
 *                        e.g. info_point, tourist_info, child_stamp, nfc_tag=LWMA01, track_tag=<path>
 *   town <id>            pos <lat> <lon>; name <name>
 *   folder <id>          parent <folder id, -1 at the top>; name <name>
 *   track <id>           parent <folder id>; name <name>; description <HTML file>;
 *                        point <lat> <lon> <elevation m> (repeatable, in order)
 *   geofence <poi id>    pos <lat> <lon>; radius <m>; name <area name>
 *   POI search results carry the type id as index and the POI id as rank when the POI has an info
 *   page or audio (else rank 0). A track's path (lookupTrack, track_tag) is its folders' and its
 *   own plain names joined by '/'. Folder and track ids share one number space.
 */
package de.valrovik.stubs.engine;

import android.os.Build;
import android.util.SparseArray;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.Content;
import de.valrovik.domain.entity.track.ElevationProfile;
import de.valrovik.domain.entity.track.SearchHit;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.BrowseTracks;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.domain.interactor.track.LoadTrack;
import de.valrovik.domain.interactor.track.LookupTrack;
import de.valrovik.domain.interactor.track.SearchTracks;
import de.valrovik.domain.interactor.track.UnloadTrack;
import de.valrovik.lib.DatasetService;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.geofence.Area;
import de.valrovik.lib.geofence.Status;
import de.valrovik.lib.info.Image;
import de.valrovik.lib.map.MapScale;
import de.valrovik.lib.map.PlotResult;
import de.valrovik.lib.search.ICancelTester;
import de.valrovik.lib.search.INameSearch;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.track.TrackMatch;
import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.LicenceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(JNIGlue.class)
public class ShadowJNIGlue
{
    private static final double METERS_PER_DEGREE = 111111.11111111111;
    /** A track is matched where it passes within this distance of the position. */
    private static final double MATCH_RADIUS = 50.0;
    private static final int DIR_FORWARD = 0x1;
    private static final int DIR_BACKWARD = 0x2;
    private static final int KIND_SINGLE = 0x10;
    private static final int KIND_MULTI = 0x20;
    private static final String TAG_FILE = "recorded_tags.txt";
    private static final Pattern IMAGE_SOURCE = Pattern.compile("<img\\s+src=\"([^\":]+)\"");

    private static final short BACKGROUND = rgb(242, 238, 224);
    private static final short TRACK = rgb(200, 30, 30);
    private static final short POI = rgb(0, 110, 180);
    private static final short OWN = rgb(20, 90, 255);
    private static final short WHITE = rgb(255, 255, 255);
    private static final short JUMP = rgb(255, 140, 0);
    private static final short HOME = rgb(0, 150, 0);

    private Dataset dataset;
    private String language;
    private File appData;
    private final Set<String> recordedTags = new HashSet<>();
    private int screenWidth;
    private int screenHeight;
    private int density;
    private int minZoom;
    private int maxZoom;
    private int zoom;
    private Coord gps;
    private Area[] areas;
    private boolean[] inside;
    private final Map<Long, LoadedTrack> loaded = new HashMap<>();
    private boolean plotterReady;
    private int canvasSize;
    private int viewWidth;
    private int viewHeight;
    private DirectedCoord plotPosition;
    private Coord plotGps;
    private Coord jumpPosition;
    private Coord homePosition;
    private boolean[] typeVisible;
    private ByteBuffer pixels;

    @Implementation
    protected static void __staticInitializer__()
    {
        // the stand-in needs no native library
    }

    /** Between tests: the one engine starts afresh, as in a new process. */
    @Resetter
    public static void reset()
    {
        final JNIGlue glue = ReflectionHelpers.getStaticField(JNIGlue.class, "INSTANCE");
        if (glue != null)
        {
            ((ShadowJNIGlue) Shadow.extract(glue)).init();
        }
    }

    @Implementation
    protected synchronized void init()
    {
        dataset = null;
        language = "";
        appData = null;
        recordedTags.clear();
        screenWidth = 0;
        screenHeight = 0;
        density = 0;
        minZoom = MapScale.minIndex();
        maxZoom = MapScale.maxIndex();
        zoom = MapScale.defaultIndex();
        gps = null;
        areas = new Area[0];
        inside = new boolean[0];
        loaded.clear();
        plotterReady = false;
        canvasSize = 0;
        viewWidth = 0;
        viewHeight = 0;
        plotPosition = new DirectedCoord();
        plotGps = null;
        jumpPosition = null;
        homePosition = null;
        typeVisible = null;
        pixels = null;
    }

    // dataset

    @Implementation
    protected synchronized boolean setDataset(String path)
    {
        final Dataset next = Dataset.load(new File(path), language);
        if (next == null)
        {
            return false;
        }
        dataset = next;
        // loaded tracks stay loaded when the dataset is reopened, e.g. for another locale
        loaded.values().removeIf(track -> next.nodes.get(track.node.entry.getID()) == null);
        for (LoadedTrack track : loaded.values())
        {
            track.node = next.nodes.get(track.node.entry.getID());
        }
        areas = new Area[0];
        inside = new boolean[0];
        return true;
    }

    @Implementation
    protected synchronized void setDatasetLocale(String locale)
    {
        language = language(locale);
    }

    @Implementation
    protected synchronized void releaseDataset()
    {
        // each frame is drawn from the current dataset: the plotter holds nothing of its own to let go
    }

    @Implementation
    protected synchronized void clearDataset()
    {
        dataset = null;
    }

    @Implementation
    protected boolean checkDataset(String path)
    {
        return Dataset.header(new File(path)) != null;
    }

    @Implementation
    protected synchronized String datasetPath()
    {
        return dataset == null ? "" : dataset.path;
    }

    @Implementation
    protected synchronized String datasetVersion()
    {
        final String version = dataset == null ? null : dataset.header.get("version");
        return version == null ? "" : version;
    }

    @Implementation
    protected synchronized boolean hasDataset()
    {
        return dataset != null;
    }

    @Implementation
    protected synchronized DatasetService.Times datasetTimes()
    {
        return times(dataset == null ? null : dataset.header);
    }

    @Implementation
    protected DatasetService.Times datasetTimesOf(String datasetPath)
    {
        return times(Dataset.header(new File(datasetPath)));
    }

    @Implementation
    protected synchronized void setAppDataPath(String path)
    {
        appData = new File(path);
        recordedTags.clear();
        final File file = new File(appData, TAG_FILE);
        if (file.isFile())
        {
            try
            {
                recordedTags.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                // no tags recorded so far
            }
        }
    }

    // GPS, screen and scale

    @Implementation
    protected synchronized void setGPSPosition(DirectedCoord position, double altitude, double speed, double speedError,
                                               double hdop, int satellites, long fixTime)
    {
        gps = new Coord(position);
    }

    @Implementation
    protected synchronized int jumpTo(DirectedCoord target)
    {
        plotPosition = new DirectedCoord(target);
        return zoom;
    }

    @Implementation
    protected synchronized void setMetrics(int width, int height, int density)
    {
        screenWidth = width;
        screenHeight = height;
        this.density = density;
    }

    /** Takes the zoom index range and the default index (the caller's values, not JNIGlue's names). */
    @Implementation
    protected synchronized void setScale(int minIndex, int defaultIndex, int maxIndex)
    {
        minZoom = minIndex;
        maxZoom = maxIndex;
        zoom = defaultIndex;
    }

    // POI search

    @Implementation
    protected synchronized SearchResult[] findNearBy(Coord position, int range, ICancelTester cancelTester)
    {
        return findPois(position, range, cancelTester, poi -> true);
    }

    @Implementation
    protected synchronized SearchResult[] findName(Coord position, INameSearch nameSearch, int range, ICancelTester cancelTester)
    {
        return findPois(position, range, cancelTester, poi -> nameSearch.matches(poi.name));
    }

    /** The category is a POI type id. */
    @Implementation
    protected synchronized SearchResult[] findCategory(Coord position, int category, int range, ICancelTester cancelTester)
    {
        return findPois(position, range, cancelTester, poi -> poi.type == category);
    }

    /** Every POI that has the property, whatever the distance; never null. */
    @Implementation
    protected synchronized SearchResult[] findByProperty(Coord position, String property)
    {
        final SearchResult[] results = findPois(position, 0, null, poi -> poi.properties.containsKey(property));
        return results == null ? new SearchResult[0] : results;
    }

    @Implementation
    protected synchronized SearchResult[] findCity(Coord position, INameSearch nameSearch, ICancelTester cancelTester)
    {
        if (dataset == null)
        {
            return null;
        }
        final List<SearchResult> hits = new ArrayList<>();
        for (Record town : dataset.records("town"))
        {
            if (cancelTester.shouldStop())
            {
                return null;
            }
            final String name = town.text("name", language);
            if (nameSearch.matches(name))
            {
                hits.add(new SearchResult(town.coord("pos"), name, 0, SearchResult.CAT_CITY, 0));
            }
        }
        return byDistance(hits, position);
    }

    private SearchResult[] findPois(Coord position, int range, ICancelTester cancelTester, Predicate<Poi> filter)
    {
        if (dataset == null)
        {
            return null;
        }
        final List<SearchResult> hits = new ArrayList<>();
        for (Poi poi : dataset.pois.values())
        {
            if (cancelTester != null && cancelTester.shouldStop())
            {
                return null;
            }
            if ((range <= 0 || position.distanceTo(poi.position) <= range) && filter.test(poi))
            {
                hits.add(new SearchResult(new Coord(poi.position), poi.name, poi.type, SearchResult.CAT_POI,
                                          poi.hasInfo() ? poi.id : 0));
            }
        }
        return byDistance(hits, position);
    }

    private static SearchResult[] byDistance(List<SearchResult> hits, Coord position)
    {
        Collections.sort(hits, new SearchResult.DistanceThenNameComparator(position));
        return hits.toArray(new SearchResult[0]);
    }

    // POI details

    @Implementation
    protected synchronized Image poiPrimaryImage(int itemId)
    {
        final Poi poi = poi(itemId);
        final String file = poi == null ? null : poi.record.get("image");
        final byte[] data = file == null ? null : dataset.read(file);
        return data == null ? null : new Image(imageType(file), data);
    }

    @Implementation
    protected synchronized String poiShortDescription(int itemId)
    {
        final Poi poi = poi(itemId);
        return poi == null ? null : poi.record.text("text", language);
    }

    @Implementation
    protected synchronized String specialPOIInfo(int itemId, String locale)
    {
        final Poi poi = poi(itemId);
        final String file = poi == null ? null : poi.record.text("info", language(locale));
        final byte[] html = file == null ? null : dataset.read(file);
        return html == null ? null : dataset.inlineImages(new String(html, StandardCharsets.UTF_8));
    }

    @Implementation
    protected synchronized Map<String, String> poiProperties(int itemId)
    {
        final Poi poi = poi(itemId);
        return poi == null ? new HashMap<>() : new HashMap<>(poi.properties);
    }

    @Implementation
    protected synchronized boolean isAudioOnlyPOI(int itemId)
    {
        final Poi poi = poi(itemId);
        return poi != null && poi.record.has("audioonly");
    }

    @Implementation
    protected synchronized String[] poiAudioLinks(int itemId)
    {
        final Poi poi = poi(itemId);
        return poi == null ? new String[0] : poi.record.all("audio").toArray(new String[0]);
    }

    @Implementation
    protected synchronized boolean isTagRecorded(String tag)
    {
        return recordedTags.contains(tag);
    }

    @Implementation
    protected synchronized boolean markRecordedTag(String tag)
    {
        final boolean added = recordedTags.add(tag);
        if (added && appData != null)
        {
            try
            {
                Files.write(new File(appData, TAG_FILE).toPath(), Collections.singletonList(tag), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            catch (IOException e)
            {
                // the tag stays recorded for this run
            }
        }
        return added;
    }

    private Poi poi(int itemId)
    {
        return dataset == null ? null : dataset.pois.get(itemId);
    }

    // categories & icons

    @Implementation
    protected synchronized SparseArray<String> poiCategories(String locale)
    {
        return texts("category", "name", language(locale));
    }

    @Implementation
    protected synchronized SparseArray<String> poiTypes(String locale)
    {
        return texts("type", "name", language(locale));
    }

    @Implementation
    protected synchronized SparseArray<String> poiCategoryKeys()
    {
        return texts("category", "key", "");
    }

    @Implementation
    protected synchronized SparseArray<String> poiTypeKeys()
    {
        return texts("type", "key", "");
    }

    @Implementation
    protected synchronized SparseArray<String> poiBitmapFiles()
    {
        final SparseArray<String> files = new SparseArray<>();
        for (Record type : records("type"))
        {
            files.put((int) type.id, new File(dataset.path, type.get("icon")).getAbsolutePath());
        }
        return files;
    }

    @Implementation
    protected synchronized SparseArray<int[]> poiCategoryMembers()
    {
        final SparseArray<int[]> members = new SparseArray<>();
        for (Record category : records("category"))
        {
            final List<Record> types = new ArrayList<>();
            for (Record type : records("type"))
            {
                if (Long.parseLong(type.get("category")) == category.id)
                {
                    types.add(type);
                }
            }
            final int[] ids = new int[types.size()];
            for (int i = 0; i < ids.length; i++)
            {
                ids[i] = (int) types.get(i).id;
            }
            members.put((int) category.id, ids);
        }
        return members;
    }

    private SparseArray<String> texts(String kind, String key, String language)
    {
        final SparseArray<String> texts = new SparseArray<>();
        for (Record record : records(kind))
        {
            texts.put((int) record.id, record.text(key, language));
        }
        return texts;
    }

    private List<Record> records(String kind)
    {
        return dataset == null ? Collections.emptyList() : dataset.records(kind);
    }

    // geofences

    @Implementation
    protected synchronized Status[] checkGeofences(Coord curPos)
    {
        final List<Status> changes = new ArrayList<>();
        for (int i = 0; i < areas.length; i++)
        {
            final boolean now = curPos.distanceTo(areas[i].getPosition()) <= areas[i].getRadius();
            final Status.Location location = now ? (inside[i] ? Status.Location.Inside : Status.Location.Entering)
                                                 : (inside[i] ? Status.Location.Leaving : null);
            inside[i] = now;
            if (location != null)
            {
                changes.add(new Status(location, areas[i].getStringData(), areas[i].getNumericData()));
            }
        }
        return changes.toArray(new Status[0]);
    }

    @Implementation
    protected synchronized Area[] getAllGeofences()
    {
        final List<Area> all = new ArrayList<>();
        for (Record area : records("geofence"))
        {
            all.add(new Area(area.coord("pos"), Float.parseFloat(area.get("radius")), area.text("name", language),
                             (int) area.id));
        }
        return all.toArray(new Area[0]);
    }

    @Implementation
    protected synchronized void setGeofences(Area[] areas)
    {
        this.areas = areas == null ? new Area[0] : areas.clone();
        inside = new boolean[this.areas.length];
    }

    // plot

    /** Called with the app's data directory, where dataset and fonts are installed, and the system root. */
    @Implementation
    protected synchronized boolean initPlotter(String mapFile, String styleFile)
    {
        plotterReady = new File(mapFile).isDirectory();
        return plotterReady;
    }

    @Implementation
    protected synchronized void setPlotJumpPosition(Coord plotJumpPosition)
    {
        jumpPosition = new Coord(plotJumpPosition);
    }

    @Implementation
    protected synchronized void setPlotGPSPosition(Coord gpsPosition)
    {
        plotGps = new Coord(gpsPosition);
    }

    @Implementation
    protected synchronized void setPlotHomePosition(Coord homePosition)
    {
        this.homePosition = new Coord(homePosition);
    }

    @Implementation
    protected synchronized void setPlotPosition(DirectedCoord plotPosition)
    {
        this.plotPosition = new DirectedCoord(plotPosition);
    }

    /**
     * Head-up and all details (the app's first two display options; the plain picture is neither
     * turned nor labelled), and the visibility of each POI type indexed by type id.
     */
    @Implementation
    protected synchronized void setPlotDisplayOptions(boolean headUp, boolean allDetails, boolean[] categoryVisibility)
    {
        typeVisible = categoryVisibility == null ? null : categoryVisibility.clone();
    }

    @Implementation
    protected synchronized int setPlotZoom(int zoom)
    {
        this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        return this.zoom;
    }

    @Implementation
    protected synchronized int resizePlotCanvas(int width, int height)
    {
        viewWidth = Math.min(width, getPlotCanvasSize());
        viewHeight = Math.min(height, getPlotCanvasSize());
        return zoom;
    }

    @Implementation
    protected synchronized int getPlotCanvasSize()
    {
        if (canvasSize == 0)
        {
            canvasSize = Math.max(512, Math.max(screenWidth, screenHeight));
        }
        return canvasSize;
    }

    /** Puts the zoom index both in the radius and the resolution field of the result. */
    @Implementation
    protected synchronized boolean plotMap(PlotResult plotResult)
    {
        if (!plotterReady || dataset == null)
        {
            plotResult.invalidate();
            return false;
        }
        final int size = getPlotCanvasSize();
        if (pixels == null)
        {
            pixels = ByteBuffer.allocateDirect(size * size * 2).order(ByteOrder.LITTLE_ENDIAN);
        }
        // the app has read the last frame to the buffer's end
        pixels.rewind();
        final int width = viewWidth > 0 ? viewWidth : size;
        final int height = viewHeight > 0 ? viewHeight : size;
        final int unit = Math.max(1, density / 160);
        pixels.rewind(); // the app's copy of the last frame leaves the buffer at its end
        final Canvas canvas = new Canvas(pixels.asShortBuffer(), size, MapScale.scaleForIndex(zoom) / height, plotPosition);
        canvas.fill(BACKGROUND);
        for (LoadedTrack track : loaded.values())
        {
            if (track.visible)
            {
                canvas.polyline(track.node.points, TRACK, 3 * unit);
            }
        }
        for (Poi poi : dataset.pois.values())
        {
            if (typeVisible == null || poi.type >= typeVisible.length || typeVisible[poi.type])
            {
                canvas.dot(poi.position, 4 * unit, POI);
            }
        }
        canvas.dot(homePosition, 5 * unit, HOME);
        canvas.dot(jumpPosition, 4 * unit, JUMP);
        canvas.dot(plotGps, 7 * unit, WHITE);
        canvas.dot(plotGps, 5 * unit, OWN);
        pixels.rewind();
        plotResult.set(plotPosition.getLatitude(), plotPosition.getLongitude(), plotPosition.getHeading(), zoom, zoom, 0,
                       (size - width) / 2, (size - height) / 2, width, height, pixels);
        return true;
    }

    // tracks

    /** The top folder. Like contents and parentEntry, answers synchronously, on the calling thread. */
    @Implementation
    protected synchronized void browserRoot(BrowseTracks.Callback callback)
    {
        for (TrackNode node : nodes())
        {
            if (node.entry.isTop() && !node.entry.isLeaf())
            {
                callback.onBrowserRoot(node.entry);
                return;
            }
        }
        callback.onErrorWrongKind(new TrackEntry());
    }

    /** The folders and tracks in the folder, in the order of entry.dat. */
    @Implementation
    protected synchronized void contents(TrackEntry parentEntry, BrowseTracks.Callback callback)
    {
        final TrackNode parent = dataset == null ? null : dataset.nodes.get(parentEntry.getID());
        if (parent == null || parent.entry.isLeaf())
        {
            callback.onErrorWrongKind(parentEntry);
            return;
        }
        final List<TrackEntry> contents = new ArrayList<>();
        for (TrackNode node : nodes())
        {
            if (node.entry.getParentID() == parent.entry.getID())
            {
                contents.add(node.entry);
            }
        }
        callback.onContents(parent.entry, contents);
    }

    @Implementation
    protected synchronized void parentEntry(TrackEntry entry, BrowseTracks.Callback callback)
    {
        final TrackNode parent = dataset == null ? null : dataset.nodes.get(entry.getParentID());
        if (parent == null)
        {
            callback.onErrorNoParent(entry);
        }
        else
        {
            callback.onParentEntry(entry, parent.entry);
        }
    }

    /** The folders and tracks in the order of entry.dat. */
    private List<TrackNode> nodes()
    {
        final List<TrackNode> nodes = new ArrayList<>();
        for (Record record : dataset == null ? Collections.<Record>emptyList() : dataset.records)
        {
            final TrackNode node = dataset.nodes.get(record.id);
            if (node != null && node.record == record)
            {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Implementation
    protected synchronized void lookupTrack(String path, LookupTrack.Callback callback)
    {
        final TrackNode node = dataset == null ? null : dataset.nodeAt(path);
        if (node == null)
        {
            callback.onErrorNotFound(path);
        }
        else
        {
            callback.onTrackEntry(path, node.entry);
        }
    }

    @Implementation
    protected synchronized void loadTrack(TrackEntry entry, LoadTrack.Callback callback)
    {
        final TrackNode node = dataset == null ? null : dataset.nodes.get(entry.getID());
        if (dataset == null)
        {
            callback.onErrorLoadFailure(entry);
        }
        else if (node == null)
        {
            callback.onErrorNotFound(entry);
        }
        else if (!node.entry.isLeaf())
        {
            callback.onErrorWrongKind(entry);
        }
        else
        {
            loaded.put(entry.getID(), new LoadedTrack(node));
            callback.onTrackLoaded(node.entry);
        }
    }

    @Implementation
    protected synchronized void unloadTrack(TrackEntry entry, UnloadTrack.Callback callback)
    {
        loaded.remove(entry.getID());
        callback.onTrackUnloaded(entry);
    }

    /** Answers synchronously, on the calling thread. */
    @Implementation
    protected synchronized void trackDescription(TrackEntry entry, String locale, GetTrackDescription.Callback callback)
    {
        final TrackNode node = dataset == null ? null : dataset.nodes.get(entry.getID());
        if (node == null || !node.entry.isLeaf())
        {
            callback.onErrorWrongKind(entry);
            return;
        }
        final Content.Builder content = new Content.Builder(node.entry.getName());
        final String file = node.record.text("description", language(locale));
        final byte[] html = file == null ? null : dataset.read(file);
        if (html != null)
        {
            // not "visible" as plain text: TrackDescriptionLoader renders it as HTML
            content.withDescription(dataset.inlineImages(new String(html, StandardCharsets.UTF_8)), false);
        }
        final ElevationProfile.Builder profile = new ElevationProfile.Builder(node.points.length);
        for (int i = 0; i < node.points.length; i++)
        {
            profile.add((float) node.distances[i], node.elevations[i]);
        }
        callback.onTrackDescription(node.entry, content.withElevationProfile(profile.build()).build());
    }

    @Implementation
    protected synchronized void enableTrackMatching(long handle)
    {
        final LoadedTrack track = loaded.get(handle);
        if (track != null)
        {
            track.matching = true;
            track.backward = false;
        }
    }

    @Implementation
    protected synchronized boolean processPositions(TrackMatch[] positions)
    {
        if (positions == null)
        {
            return false;
        }
        for (TrackMatch match : positions)
        {
            match(loaded.get(match.getTrackId()), match);
        }
        return true;
    }

    @Implementation
    protected synchronized boolean toggleTrackDirection(long handle, TrackMatch newPos)
    {
        final LoadedTrack track = loaded.get(handle);
        if (track == null)
        {
            return false;
        }
        track.backward = !track.backward;
        match(track, newPos);
        return true;
    }

    @Implementation
    protected synchronized boolean getTrackBounds(long handle, Coord min, Coord max)
    {
        final TrackNode node = dataset == null ? null : dataset.nodes.get(handle);
        if (node == null || node.points.length == 0)
        {
            return false;
        }
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        for (Coord point : node.points)
        {
            minLat = Math.min(minLat, point.getLatitude());
            minLon = Math.min(minLon, point.getLongitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            maxLon = Math.max(maxLon, point.getLongitude());
        }
        min.set(minLat, minLon);
        max.set(maxLat, maxLon);
        return true;
    }

    /** The start point of the track in the direction it is followed. */
    @Implementation
    protected synchronized boolean getTrackAnchor(long handle, Coord trackAnchor)
    {
        final TrackNode node = dataset == null ? null : dataset.nodes.get(handle);
        if (node == null || node.points.length == 0)
        {
            return false;
        }
        final LoadedTrack track = loaded.get(handle);
        trackAnchor.assign(node.points[track != null && track.backward ? node.points.length - 1 : 0]);
        return true;
    }

    @Implementation
    protected synchronized double getTrackLength(long handle)
    {
        final TrackNode node = dataset == null ? null : dataset.nodes.get(handle);
        return node == null || node.points.length == 0 ? 0.0 : node.distances[node.points.length - 1];
    }

    @Implementation
    protected synchronized void setTrackVisible(long handle, boolean visible)
    {
        final LoadedTrack track = loaded.get(handle);
        if (track != null)
        {
            track.visible = visible;
        }
    }

    /**
     * The tracks whose name contains the course, ignoring case, each hit at the track's start.
     * Answers synchronously, on the calling thread.
     */
    @Implementation
    protected synchronized void findTracksByCourse(int requestId, String course, SearchTracks.Callback callback)
    {
        final List<SearchHit> hits = new ArrayList<>();
        for (TrackNode node : dataset == null ? Collections.<TrackNode>emptyList() : dataset.nodes.values())
        {
            if (node.entry.isLeaf() && node.points.length > 0
                && node.entry.getName().toLowerCase(Locale.ROOT).contains(course.toLowerCase(Locale.ROOT)))
            {
                hits.add(new SearchHit(node.entry, new Coord(node.points[0])));
            }
        }
        callback.onSearchResults(requestId, hits);
    }

    /**
     * Matches the GPS position against the track: the nearest point on it, the way left along it to its end
     * in the direction followed (metres, TrackMatch's distance, which ElevationProfileView marks at the
     * profile's total distance minus it), single or multiple passes within MATCH_RADIUS.
     */
    private void match(LoadedTrack track, TrackMatch match)
    {
        if (track == null)
        {
            match.reset();
            return;
        }
        final int direction = track.backward ? DIR_BACKWARD : DIR_FORWARD;
        final TrackNode node = track.node;
        if (gps == null || !track.matching || node.points.length == 0)
        {
            match.set(direction, 0.0, 0.0, 0.0);
            return;
        }
        final double cos = gps.cosLatitude();
        double best = Double.MAX_VALUE, along = 0.0, lat = 0.0, lon = 0.0;
        int passes = 0;
        boolean near = false;
        for (int i = 0; i < node.points.length; i++)
        {
            final Coord a = node.points[i];
            final Coord b = node.points[Math.min(i + 1, node.points.length - 1)];
            final double ax = (a.getLongitude() - gps.getLongitude()) * cos, ay = a.getLatitude() - gps.getLatitude();
            final double dx = (b.getLongitude() - a.getLongitude()) * cos, dy = b.getLatitude() - a.getLatitude();
            final double length = dx * dx + dy * dy;
            final double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
            final double distance = Math.hypot(ax + t * dx, ay + t * dy) * METERS_PER_DEGREE;
            if (distance <= MATCH_RADIUS && !near)
            {
                passes++;
            }
            near = distance <= MATCH_RADIUS;
            if (distance < best)
            {
                best = distance;
                lat = a.getLatitude() + t * (b.getLatitude() - a.getLatitude());
                lon = a.getLongitude() + t * (b.getLongitude() - a.getLongitude());
                along = node.distances[i] + t * (node.distances[Math.min(i + 1, node.points.length - 1)] - node.distances[i]);
            }
        }
        final double total = node.distances[node.points.length - 1];
        final int kind = passes == 0 ? 0 : passes == 1 ? KIND_SINGLE : KIND_MULTI;
        match.set(direction | kind, track.backward ? along : total - along, lat, lon);
    }

    // build and licence information

    @Implementation
    protected LicenceInfo[] licenceInfos()
    {
        final String apache = "Apache License 2.0";
        final String apacheUrl = "https://www.apache.org/licenses/LICENSE-2.0";
        return new LicenceInfo[] {
            new LicenceInfo("AndroidX", "https://developer.android.com/jetpack/androidx", apache, apacheUrl),
            new LicenceInfo("Material Components for Android", "https://github.com/material-components/material-components-android",
                            apache, apacheUrl),
            new LicenceInfo("Dagger", "https://dagger.dev", apache, apacheUrl),
            new LicenceInfo("Robolectric", "https://robolectric.org", "MIT License", "https://opensource.org/licenses/MIT")
        };
    }

    /** The ABI the engine's library was built for: the device's first. */
    @Implementation
    protected String activeABI()
    {
        return Build.SUPPORTED_ABIS[0];
    }

    /** A development build of the stand-in: no release, so updates come from the test paths. */
    @Implementation
    protected BuildVersion buildVersion(String item)
    {
        return new BuildVersion("1.0.0", false, "2024-06-01", "12:00:00", "main", "1.0.0", "1.0.0-standin");
    }

    // helpers

    private static String language(String locale)
    {
        final int end = locale.indexOf('_');
        return end < 0 ? locale : locale.substring(0, end);
    }

    private static DatasetService.Times times(Record header)
    {
        return header == null ? new DatasetService.Times(0, 0)
                              : new DatasetService.Times(header.number("built"), header.number("data"));
    }

    private static Image.Type imageType(String file)
    {
        final String name = file.toLowerCase();
        return name.endsWith(".png") ? Image.Type.PNG
             : name.endsWith(".bmp") ? Image.Type.BMP
             : name.endsWith(".svg") ? Image.Type.SVG
             : Image.Type.JPEG;
    }

    private static short rgb(int red, int green, int blue)
    {
        return (short) (((red >> 3) << 11) | ((green >> 2) << 5) | (blue >> 3));
    }

    /** One record of entry.dat. */
    private static class Record
    {
        final String kind;
        final long id;
        final Map<String, List<String>> values = new HashMap<>();

        Record(String kind, long id)
        {
            this.kind = kind;
            this.id = id;
        }

        boolean has(String key)
        {
            return values.containsKey(key);
        }

        List<String> all(String key)
        {
            return values.getOrDefault(key, Collections.emptyList());
        }

        String get(String key)
        {
            final List<String> all = all(key);
            return all.isEmpty() ? null : all.get(0);
        }

        String text(String key, String language)
        {
            final String localized = get(key + "@" + language);
            return localized != null ? localized : get(key);
        }

        long number(String key)
        {
            final String value = get(key);
            return value == null ? 0 : Long.parseLong(value);
        }

        Coord coord(String key)
        {
            final String[] parts = get(key).split("\\s+");
            return new Coord(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        }
    }

    private static class Poi
    {
        final int id;
        final int type;
        final Coord position;
        final String name;
        final Record record;
        final Map<String, String> properties = new HashMap<>();

        Poi(Record record, String language)
        {
            this.record = record;
            id = (int) record.id;
            type = Integer.parseInt(record.get("type"));
            position = record.coord("pos");
            name = record.text("name", language);
            for (String property : record.all("prop"))
            {
                final int split = property.indexOf('=');
                properties.put(split < 0 ? property : property.substring(0, split),
                               split < 0 ? "yes" : property.substring(split + 1));
            }
        }

        boolean hasInfo()
        {
            return record.has("info") || record.has("audio");
        }
    }

    /** A folder or a track of the track tree. */
    private static class TrackNode
    {
        final TrackEntry entry;
        final Record record;
        final Coord[] points;
        final float[] elevations;
        final double[] distances;

        TrackNode(Record record, String language)
        {
            this.record = record;
            final boolean leaf = record.kind.equals("track");
            entry = new TrackEntry(record.id, record.text("name", language), record.number("parent"), leaf);
            final List<String> lines = record.all("point");
            points = new Coord[lines.size()];
            elevations = new float[lines.size()];
            distances = new double[lines.size()];
            for (int i = 0; i < points.length; i++)
            {
                final String[] parts = lines.get(i).split("\\s+");
                points[i] = new Coord(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                elevations[i] = Float.parseFloat(parts[2]);
                distances[i] = i == 0 ? 0.0 : distances[i - 1] + points[i - 1].distanceTo(points[i]);
            }
        }
    }

    private static class LoadedTrack
    {
        TrackNode node;
        boolean visible;
        boolean matching;
        boolean backward;

        LoadedTrack(TrackNode node)
        {
            this.node = node;
        }
    }

    /** A dataset directory and its parsed entry.dat. */
    private static class Dataset
    {
        final String path;
        final File dir;
        final Record header;
        final List<Record> records;
        final Map<Integer, Poi> pois = new HashMap<>();
        final Map<Long, TrackNode> nodes = new HashMap<>();

        private Dataset(String path, List<Record> records, String language)
        {
            this.path = path;
            dir = new File(path);
            header = records.get(0);
            this.records = records;
            for (Record poi : records("poi"))
            {
                pois.put((int) poi.id, new Poi(poi, language));
            }
            for (Record record : records)
            {
                if (record.kind.equals("folder") || record.kind.equals("track"))
                {
                    nodes.put(record.id, new TrackNode(record, language));
                }
            }
        }

        static Dataset load(File dir, String language)
        {
            final List<Record> records = parse(dir);
            return records == null ? null : new Dataset(dir.getPath(), records, language);
        }

        static Record header(File dir)
        {
            final List<Record> records = parse(dir);
            return records == null ? null : records.get(0);
        }

        /** The records of entry.dat, or null if it is missing or does not start with the dataset record. */
        private static List<Record> parse(File dir)
        {
            final List<String> lines;
            try
            {
                lines = Files.readAllLines(new File(dir, "entry.dat").toPath(), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                return null;
            }
            final List<Record> records = new ArrayList<>();
            for (String line : lines)
            {
                final String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#"))
                {
                    continue;
                }
                final String[] parts = trimmed.split("\\s+", 2);
                final String value = parts.length > 1 ? parts[1] : "";
                if (!Character.isWhitespace(line.charAt(0)))
                {
                    records.add(new Record(parts[0], value.isEmpty() ? 0 : Long.parseLong(value)));
                }
                else if (!records.isEmpty())
                {
                    records.get(records.size() - 1).values.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(value);
                }
            }
            return records.isEmpty() || !records.get(0).kind.equals("dataset") ? null : records;
        }

        List<Record> records(String kind)
        {
            final List<Record> found = new ArrayList<>();
            for (Record record : records)
            {
                if (record.kind.equals(kind))
                {
                    found.add(record);
                }
            }
            return found;
        }

        TrackNode nodeAt(String path)
        {
            for (TrackNode node : nodes.values())
            {
                if (path.equals(pathOf(node)))
                {
                    return node;
                }
            }
            return null;
        }

        private String pathOf(TrackNode node)
        {
            final TrackNode parent = nodes.get(node.entry.getParentID());
            final String name = node.record.get("name");
            return parent == null ? name : pathOf(parent) + "/" + name;
        }

        byte[] read(String file)
        {
            try
            {
                return Files.readAllBytes(new File(dir, file).toPath());
            }
            catch (IOException e)
            {
                return null;
            }
        }

        /** Serves the images an HTML page names by file inline, as base64 data. */
        String inlineImages(String html)
        {
            final Matcher matcher = IMAGE_SOURCE.matcher(html);
            final StringBuffer result = new StringBuffer();
            while (matcher.find())
            {
                final byte[] data = read(matcher.group(1));
                final String source = data == null ? matcher.group(1)
                        : "data:image/" + imageType(matcher.group(1)).name().toLowerCase() + ";base64,"
                          + Base64.getEncoder().encodeToString(data);
                matcher.appendReplacement(result, Matcher.quoteReplacement("<img src=\"" + source + "\""));
            }
            matcher.appendTail(result);
            return result.toString();
        }
    }

    /** The RGB_565 frame buffer, centred on the plot position, heading up. */
    private static class Canvas
    {
        private final ShortBuffer pixels;
        private final int size;
        private final double metersPerPixel;
        private final DirectedCoord center;
        private final double sin;
        private final double cos;

        Canvas(ShortBuffer pixels, int size, double metersPerPixel, DirectedCoord center)
        {
            this.pixels = pixels;
            this.size = size;
            this.metersPerPixel = metersPerPixel;
            this.center = center;
            sin = Math.sin(Math.toRadians(center.getHeading()));
            cos = Math.cos(Math.toRadians(center.getHeading()));
        }

        void fill(short color)
        {
            for (int i = 0; i < size * size; i++)
            {
                pixels.put(i, color);
            }
        }

        private double[] project(Coord point)
        {
            final double east = (point.getLongitude() - center.getLongitude()) * METERS_PER_DEGREE * center.cosLatitude();
            final double north = (point.getLatitude() - center.getLatitude()) * METERS_PER_DEGREE;
            return new double[] {
                size / 2.0 + (east * cos - north * sin) / metersPerPixel,
                size / 2.0 - (east * sin + north * cos) / metersPerPixel
            };
        }

        void dot(Coord point, int radius, short color)
        {
            if (point != null)
            {
                final double[] p = project(point);
                disc(p[0], p[1], radius, color);
            }
        }

        private void disc(double x, double y, int radius, short color)
        {
            if (x < -radius || y < -radius || x > size + radius || y > size + radius)
            {
                return;
            }
            for (int dy = -radius; dy <= radius; dy++)
            {
                for (int dx = -radius; dx <= radius; dx++)
                {
                    final int px = (int) Math.round(x) + dx, py = (int) Math.round(y) + dy;
                    if (dx * dx + dy * dy <= radius * radius && px >= 0 && py >= 0 && px < size && py < size)
                    {
                        pixels.put(py * size + px, color);
                    }
                }
            }
        }

        void polyline(Coord[] points, short color, int width)
        {
            for (int i = 0; i + 1 < points.length; i++)
            {
                final double[] a = project(points[i]), b = project(points[i + 1]);
                // clip the segment to the canvas before stepping along it
                double t0 = 0, t1 = 1;
                final double dx = b[0] - a[0], dy = b[1] - a[1];
                final double[] p = {-dx, dx, -dy, dy};
                final double[] q = {a[0] + width, size + width - a[0], a[1] + width, size + width - a[1]};
                boolean visible = true;
                for (int k = 0; k < 4 && visible; k++)
                {
                    if (p[k] == 0)
                    {
                        visible = q[k] >= 0;
                    }
                    else if (p[k] < 0)
                    {
                        t0 = Math.max(t0, q[k] / p[k]);
                    }
                    else
                    {
                        t1 = Math.min(t1, q[k] / p[k]);
                    }
                }
                if (!visible || t0 > t1)
                {
                    continue;
                }
                final int steps = (int) Math.ceil(Math.hypot(dx, dy) * (t1 - t0)) + 1;
                for (int s = 0; s <= steps; s++)
                {
                    final double t = t0 + (t1 - t0) * s / steps;
                    disc(a[0] + t * dx, a[1] + t * dy, width / 2 + 1, color);
                }
            }
        }
    }
}
