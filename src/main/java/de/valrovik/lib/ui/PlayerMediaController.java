package de.valrovik.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.MediaController;

import app.nav.ThemeRes;

import de.valrovik.lib.audio.AudioPlayer;

@SuppressLint("ViewConstructor")
public class PlayerMediaController
    extends MediaController
    implements MediaController.MediaPlayerControl, AudioPlayer.PlaybackListener {

    private final AudioPlayer controller;
    private boolean userInteracting;

    public PlayerMediaController(final Context context, final AudioPlayer controller) {
        super(new ContextThemeWrapper(context, ThemeRes.text_mediacontrol));
        this.controller = controller;
        userInteracting = false;
        controller.setListener(this);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return controller.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return controller.getDuration();
    }

    @Override
    public void hide() {
        super.hide();
        if (userInteracting) {
            controller.stop();
        }
    }

    @Override
    public boolean isPlaying() {
        return controller.isPlaying();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        userInteracting = true;
        boolean ret = super.onTrackballEvent(ev);
        userInteracting = false;
        return ret;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        userInteracting = true;
        boolean ret = super.onTouchEvent(event);
        userInteracting = false;
        return ret;
    }

    @Override
    public void seekTo(int pos) {
        controller.seekTo(pos);
    }

    @Override
    public void pause() {
        controller.pause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        userInteracting = true;
        boolean ret = super.dispatchKeyEvent(event);
        userInteracting = false;
        return ret;
    }

    @Override
    public void show() {
        show(0);
    }

    @Override
    public void show(int timeoutMillis) {
        if (!isShowing() && controller.isPrepared()) {
            setMediaPlayer(this);
        }
        super.show(0);
    }

    @Override
    public void start() {
        if (controller.canStart() && controller.getCurrentPosition() >= controller.getDuration()) {
            controller.start();
        } else {
            if (controller.canStart()) {
                controller.resume();
            }
        }
    }

    @Override
    public void onPrepared() {
        setMediaPlayer(this);
        controller.resume();
        show(0);
    }

    @Override
    public void onFocusDenied() {
        hide();
    }

    @Override
    public void onCompleted() {
        hide();
    }

    @Override
    public void onError() {
        hide();
    }

    @Override
    public void onStopped() {
        hide();
    }
}
