package de.valrovik.lib;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Locations of the app's data, of datasets and of dataset archives on the device.
 */
public class AppPaths {

    /**
     * @return the app's data directory: the engine's data path, where the dataset and the font are installed.
     */
    public static File getDataDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * @return the app's directories on the external storage volumes, where datasets may be copied to.
     */
    public static List<File> getStorageDirs(Context context) {
        final List<File> dirs = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                dirs.add(dir);
            }
        }
        return dirs;
    }

    /**
     * @return the directories where a dataset archive may have been put on the device.
     */
    public static List<File> bundledFiles(Context context) {
        final List<File> dirs = new ArrayList<>();
        dirs.add(Environment.getExternalStorageDirectory());
        dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        return dirs;
    }
}
