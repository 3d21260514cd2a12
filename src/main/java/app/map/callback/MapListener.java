package app.map.callback;

public interface MapListener {
    void clearGeofences(ProgressCallback observer);
    void registerGeofences(ProgressCallback observer);

    interface ProgressCallback {
        void onStart();
        void onStop();
        void onProgress(int progress);
    }
}
