package de.valrovik.lib.track;

public interface TrackRecordingListener {
    void onTrackingStarted();
}
