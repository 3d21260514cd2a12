package app.map.callback;

public interface MapListener {
    void attach(ProgressCallback observer);
    void detach(ProgressCallback observer);

    interface ProgressCallback {
        void onStart();
        void onStop();
        void onProgress(int progress);
    }
}
