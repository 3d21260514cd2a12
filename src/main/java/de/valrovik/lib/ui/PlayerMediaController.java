/*
 * Wraps an AudioPlayer in a MediaController that serves as its own MediaPlayerControl, so the
 * standard control bar drives the player directly. The constructor registers the controller as the
 * player's playback listener. When the player is prepared, the controller attaches the controls,
 * resumes playback and shows the bar; focus denial, completion, errors and stops hide it. A
 * userInteracting flag is set only while touch, trackball and key input is being dispatched, and
 * it makes a hide caused by that input also stop the player.
 */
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

    private final AudioPlayer player;
    private boolean userInteracting;

    public PlayerMediaController(final Context context, final AudioPlayer player) {
        // The theme wrapper styles the views of the control bar.
        super(new ContextThemeWrapper(context, ThemeRes.text_mediacontrol));
        this.player = player;
        userInteracting = false;
        player.setListener(this);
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
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public void hide() {
        super.hide();
        // Only hides triggered while user input is being dispatched stop playback; hides from the
        // playback callbacks below leave the player alone, so onStopped does not call stop again.
        if (userInteracting) {
            player.stop();
        }
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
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
        player.seekTo(pos);
    }

    @Override
    public void pause() {
        player.pause();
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
        // The controller is attached as its own player only once the player is prepared. The
        // requested timeout is dropped: passing 0 keeps the bar visible until hide is called.
        if (!isShowing() && player.isPrepared()) {
            setMediaPlayer(this);
        }
        super.show(0);
    }

    @Override
    public void start() {
        // At or past the end, e.g. position 30000 of a 30000 ms track, playback restarts through
        // start; anywhere earlier it resumes. Neither happens unless canStart allows it.
        if (player.canStart() && player.getCurrentPosition() >= player.getDuration()) {
            player.start();
        } else {
            if (player.canStart()) {
                player.resume();
            }
        }
    }

    @Override
    public void onPrepared() {
        setMediaPlayer(this);
        player.resume();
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
