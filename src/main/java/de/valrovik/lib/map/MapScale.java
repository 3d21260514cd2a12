/*
 * Maps zoom indices 0 to 8 to fixed scale values and converts pixel counts with them. Every lookup
 * clamps the index first, so an out-of-range index gets the scale of the nearest end.
 */
package de.valrovik.lib.map;

/**
 * Zoom index range and scale values per zoom index.
 */
public class MapScale {

    private static int minIndex = 0;
    private static int maxIndex = 8;
    private static int defaultIndex = 1;

    public static int minIndex() {
        return minIndex;
    }

    public static int maxIndex() {
        return maxIndex;
    }

    public static int defaultIndex() {
        return defaultIndex;
    }

    public static int clampIndex(int index) {
        if (index < minIndex()) {
            return minIndex();
        }
        if (index > maxIndex()) {
            return maxIndex();
        }
        return index;
    }

    /** Scale value for a zoom index, clamped to the valid index range. */
    public static double scaleForIndex(int zoomIndex) {
        switch (clampIndex(zoomIndex)) {
            case 0:return 100;
            case 1:return 200;
            case 2:return 500;
            case 3:return 1000;
            case 4:return 2000;
            case 5:return 5000;
            case 6:return 10000;
            case 7:return 20000;
            case 8:return 50000;
            default:
                break;
        }
        return 1;
    }

    /**
     * Multiplies the pixel count by a fixed factor and divides by the scale. For example, index 3
     * (scale 1000) and 500 pixels give 500 * 111111.11111111111 / 1000, about 55555.6.
     */
    public static double pixelsToMapUnits(int zoomIndex, int pixelCount) {
        return pixelCount * 111111.11111111111 / scaleForIndex(zoomIndex);
    }

    /**
     * Divides the width by the scale; 1000 pixels at index 0 give 10.
     */
    public static double toDistanceRatio(int zoomIndex, int widthPixels) {
        return widthPixels / scaleForIndex(zoomIndex);
    }

}
