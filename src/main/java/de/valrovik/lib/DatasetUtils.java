package de.valrovik.lib;

import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static entry point to dataset and POI functions of the native layer. Every method forwards to
 * one of two services that are set once when the class loads.
 */
public class DatasetUtils {

    private final static String TAG = DatasetUtils.class.getSimpleName();

    // Interface for POI and dataset stuff:
    private final static PoiProvider poiService;
    private final static DatasetService datasetService;

    static {
        // Both service fields are filled from JNIGlue.getInstance(), so POI and dataset calls go
        // to the object that call returns.
        poiService = JNIGlue.getInstance();
        datasetService = JNIGlue.getInstance();
    }

    // DATASET STUFF

    /**
     * Lists the sub-directories of a path that contain an 'entry.dat' file
     * and pass the dataset check.
     * @param path The path to search.
     * @return The set of found dataset directories.
     */
    private static List<File> findDatasets(File path) {

        final List<File> result = new ArrayList<>();
        // Only perform if the path is directory!
        if (path.exists() && path.isDirectory()) {
            // Only directories that hold a regular file named entry.dat pass this filter.
            // checkDataset then has to accept each one as well.
            final File[] datasets = path.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    boolean accept = false;
                    // Files are no datasets!
                    if (pathname.isDirectory()) {
                        // Access entry.dat
                        File entry = new File(pathname, "entry.dat");
                        if (entry.exists() && entry.isFile()) {
                            accept = true;
                        }
                    }
                    return accept;
                }

            });
            // listFiles returns null if the directory cannot be read. In that case the result
            // stays empty and no exception is raised.
            if (datasets != null) {
                for (File dir : datasets) {
                    if (datasetService.checkDataset(dir.getAbsolutePath())) {
                        result.add(dir);
                    }
                }
            }
        }

        return result;

    }

    /**
     * Find multiple dataset folders to load and sort out duplicates!
     * We replace duplicates with the last set copy.
     *
     * <p>NOTE: This method sorts out duplicates present in the search locations given.
     * @param locations The search locations to consider.
     * @return All unique dataset locations in the search locations.
     */
    public static List<File> uniqueDatasets(List<File> locations) {

        // Cache map results!
        final Map<String, File> results = new HashMap<>();
        for (File location : locations) {

            final List<File> found = findDatasets(location);
            for (File dataset : found) {
                // Entries are keyed by directory name, so the last location wins. For example,
                // locations [a, b] that both contain "maps" give only b/maps. The output order
                // follows the HashMap, not the input order.
                results.put(dataset.getName(), dataset);
            }

        }
        // NOTE: we do a flat copy, removing infos about duplicate locations
        //       we want to provide unique entries!
        return new ArrayList<>(results.values());

    }

    /**
     * Sets the active dataset.
     * @param path The dataset directory.
     * @return True if the dataset was set.
     */
    public static boolean setDataset(File path) {

        return datasetService.setDataset(path.getAbsolutePath());

    }

    /**
     * Returns the timestamp of the loaded dataset.
     * @return the timestamp of the loaded dataset, or 0 if unknown.
     */
    public static long getDatasetTime() {

        final DatasetService.Times times = datasetService.datasetTimes();
        // A missing times object is reported as 0, not as an error.
        return times == null ? 0 : times.getStart();

    }

    /**
     * Indicates the currently loaded dataset version.
     * @return The current dataset version.
     */
    public static String getDatasetVersion() {

        return datasetService.datasetVersion();

    }

    /**
     * Clears the dataset.
     */
    public static void clearDataset() {

        datasetService.clearDataset();

    }

    /**
     * Indicates if there is a dataset activated.
     * @return True if there is a dataset activated.
     */
    public static boolean hasDataset() {

        return datasetService.hasDataset();
    }

    /**
     * Converts a uri to a {@link File} instance.
     * @param uri The uri containing the relative or absolute dataset location.
     * @return The file, or null if the uri could not be decoded.
     */
    public static File toFile(Uri uri) {

        try {
            // A uri without a scheme is taken as a relative path. With a dataset loaded,
            // "icons/x.png" becomes <dataset>/custom_data/icons/x.png.
            if (uri.getScheme() == null) {
                File dataPath = DatasetUtils.getDatasetPath();
                if (null != dataPath) {
                    // Custom files are placed in a sub-directory of the dataset path.
                    String relativePath = "custom_data" + File.separator + uri.toString();
                    return new File(dataPath, relativePath);
                }
                // Without a dataset path the uri is used as a path as it is.
                return new File(uri.toString());
            } else {
                // new File(URI) throws IllegalArgumentException for URIs that are not absolute
                // file URIs. The generic catch below logs that, and the method returns null.
                URI decoded = new URI(uri.toString());
                return new File(decoded);
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "Decoding '" + uri + "' failed", e);
        } catch (Exception e) {
            Log.e(TAG, "Something went wrong with " + uri, e);
        }
        return null;

    }

    /**
     * <p>Currently loaded dataset base/dir.
     * @return The full path or null.
     */
    public static File getDatasetPath() {

        final String path = datasetService.datasetPath();
        // An empty path from the service counts as "no dataset", the same as null.
        return path == null || path.isEmpty()
                ? null
                : new File(path);

    }

    // POI RENDERING STUFF

    public static SparseArray<String> getPoiBitmapFiles() {
        return poiService.poiBitmapFiles();
    }


    public static SparseArray<String> getPoiTypes(Locale locale) {
        // The service gets Locale.toString(), for example "de_DE", not a language tag such as
        // "de-DE".
        return poiService.poiTypes(locale.toString());
    }

    public static void setDatasetLocale(String isoCode) {
        datasetService.setDatasetLocale(isoCode);
    }

}
