package de.valrovik.lib.audio;

import java.io.File;

/**
 * Plays one audio file at a time.
 */
public interface AudioPlayer {

    interface PlaybackListener {
        void onPrepared();

        void onFocusDenied();

        void onCompleted();

        void onError();

        void onStopped();
    }

    void setListener(PlaybackListener listener);

    /**
     * Prepares the file for playing; the listener learns when it is ready.
     */
    void load(File file);

    boolean isPrepared();

    boolean isPlaying();

    /**
     * @return whether the prepared file can be played from its start.
     */
    boolean canStart();

    void start();

    void resume();

    void pause();

    void stop();

    void seekTo(int position);

    int getCurrentPosition();

    int getDuration();
}
