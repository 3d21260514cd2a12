/*
 * Declares control of the active dataset: selecting, checking and clearing it by path, setting its
 * locale, and querying its path, version and times. Times wraps the start value that datasetTimes
 * and datasetTimesOf return.
 */
package de.valrovik.lib;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public interface DatasetService
{
    class Times
    {
        private final long start;

        public Times(long start, long end)
        {
            this.start = start;
        }

        public long getStart()
        {
            return start;
        }
    }

    boolean hasDataset();
    boolean setDataset(@NonNull String path);
    void setDatasetLocale(@NonNull String locale);
    void clearDataset();
    @NonNull String datasetPath();
    @NonNull String datasetVersion();
    @NonNull Times datasetTimes();
    @NonNull Times datasetTimesOf(@NonNull String datasetPath);
    boolean checkDataset(@NonNull String path);
}
