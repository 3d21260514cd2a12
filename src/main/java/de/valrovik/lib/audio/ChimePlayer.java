package de.valrovik.lib.audio;

import android.content.Context;
import android.media.MediaPlayer;

import app.nav.RawIds;

/**
 * Plays the raw notify sound at the volume setting.
 */
public class ChimePlayer implements Chime, MediaPlayer.OnCompletionListener {
    private static final int MAX_VOLUME = 10;

    private final Context context;
    private int volume;

    public ChimePlayer(Context context) {
        this.context = context;
        this.volume = MAX_VOLUME;
    }

    @Override
    public int getMaxVolume() {
        return MAX_VOLUME;
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public void playAlert() {
        if (volume <= 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, RawIds.notify);
        if (player != null) {
            float level = (float) volume / MAX_VOLUME;
            player.setVolume(level, level);
            player.setOnCompletionListener(this);
            player.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        player.release();
    }
}
