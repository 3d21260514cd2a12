package de.valrovik.lib;

import androidx.annotation.NonNull;

/**
 * Setup of the navigation engine: where it keeps its data, the screen it plots for, the zoom range
 * and the product keys.
 */
public interface NavigationService
{
    void setAppDataPath(@NonNull String path);
    void setMetrics(int width, int height, int density);
    void setScale(int minIndex, int defaultIndex, int maxIndex);
    void setKeys(int ... keys);
}
