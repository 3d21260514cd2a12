package de.valrovik.lib.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Plays an audio file with {@link MediaPlayer} while it holds the audio focus.
 */
public class MediaFilePlayer implements AudioPlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackListener listener;

    public MediaFilePlayer(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        audioManager.abandonAudioFocus(this);
    }

    private void play() {
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
        } else {
            listener.onFocusDenied();
        }
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void load(File file) {
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepareAsync();
        } catch (IOException e) {
            release();
            listener.onError();
        }
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public boolean canStart() {
        return prepared && !player.isPlaying();
    }

    @Override
    public void start() {
        if (prepared) {
            player.seekTo(0);
            play();
        }
    }

    @Override
    public void resume() {
        if (prepared) {
            play();
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void stop() {
        release();
        listener.onStopped();
    }

    @Override
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        listener.onPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        audioManager.abandonAudioFocus(this);
        listener.onCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        release();
        listener.onError();
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
    }
}
