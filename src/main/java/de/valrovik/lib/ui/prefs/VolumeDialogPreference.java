/*
 * Dialog preference that sets the chime volume with a seek bar or the hardware volume keys,
 * playing an alert on each change so the level can be heard. Binding the dialog reads the current
 * level from the Chime controller and remembers it as savedVolume, and every change is applied to
 * the controller right away. OK writes the level under the preference key and notifies listeners;
 * cancel puts the controller back to savedVolume. Non-persistent instances carry the three volume
 * fields across recreation in VolumeSavedState.
 */
package de.valrovik.lib.ui.prefs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.nav.IdRes;
import app.nav.res.LayoutRes;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.audio.Chime;

public class VolumeDialogPreference extends ValrovikDialogPreference implements
        View.OnKeyListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Three ints are written after the superclass state in a fixed order, and the parcel
     * constructor reads them back in that order. A value of -1 means unset.
     */
    private static class VolumeSavedState extends Preference.BaseSavedState {

        public static final Parcelable.Creator<VolumeSavedState> CREATOR =
                new Parcelable.Creator<VolumeSavedState>() {

                    @Override
                    public VolumeSavedState createFromParcel(Parcel source) {
                        return new VolumeSavedState(source);
                    }

                    @Override
                    public VolumeSavedState[] newArray(int size) {
                        return new VolumeSavedState[size];
                    }
                };
        private final int savedVolume;
        private final int volume;
        private final int volumeBeforeMute;

        public VolumeSavedState(Parcel source) {
            super(source);

            savedVolume = source.readInt();
            volume = source.readInt();
            volumeBeforeMute = source.readInt();
        }

        public VolumeSavedState(Parcelable parcelable, int savedVolume, int volume, int volumeBeforeMute) {
            super(parcelable);

            this.savedVolume = savedVolume;
            this.volume = volume;
            this.volumeBeforeMute = volumeBeforeMute;
        }

        public int getVolume() {
            return volume;
        }

        public int getSavedVolume() {
            return savedVolume;
        }

        public int getVolumeBeforeMute() {
            return volumeBeforeMute;
        }

        @Override
        public void writeToParcel(
                Parcel dest,
                int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(savedVolume);
            dest.writeInt(volume);
            dest.writeInt(volumeBeforeMute);
        }
    }

    private final Chime volumeController;
    private final Drawable icon;
    /**
     * savedVolume and volume stay -1 until the dialog is first bound. volumeBeforeMute is -1
     * whenever the level is not muted by toggleMute.
     */
    private int savedVolume;
    private int volume;
    private int volumeBeforeMute;
    private int maxVolume;
    private SeekBar seekBar;
    /**
     * Set once the activity is destroyed, after which closing the dialog neither saves nor
     * reverts.
     */
    private boolean released;

    public VolumeDialogPreference(Context context) {
        this(context, null);
    }

    public VolumeDialogPreference(Context context, AttributeSet attr) {
        this(context, attr, android.R.attr.dialogPreferenceStyle);
    }

    public VolumeDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is not passed on; the superclass gets only context and attrs.
        super(context, attrs);
        volumeController = AppHolders.getAppHolder().getChime();

        setDialogLayoutResource(LayoutRes.pref_volume);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        // The configured dialog icon is moved into the layout's image view in onBindDialogView and
        // removed from the dialog itself.
        icon = getDialogIcon();
        setDialogIcon(null);

        savedVolume = -1;
        volume = -1;
        volumeBeforeMute = -1;
        released = false;
    }

    private ImageView findIcon(View view) {
        return view.findViewById(IdRes.icon);
    }

    private SeekBar findSeekBar(View view) {
        return view.findViewById(IdRes.seekbar);
    }

    /**
     * Applies the level, plays the alert, and syncs the bar. A progress set from code reports
     * fromUser as false, so onProgressChanged does not call back in here.
     */
    private void setVolume(int level) {
        volume = level;
        volumeController.setVolume(volume);
        volumeController.playAlert();
        if (seekBar != null) {
            seekBar.setProgress(volume);
        }
    }

    /**
     * Example: at volume 5 the first mute stores 5 and sets 0, and the second restores 5 and
     * clears the marker. Changing the level while muted keeps the marker, so the next toggle still
     * returns to 5.
     */
    private void toggleMute() {
        if (volumeBeforeMute < 0) {
            volumeBeforeMute = volume;
            setVolume(0);
        } else {
            setVolume(volumeBeforeMute);
            volumeBeforeMute = -1;
        }
    }

    /**
     * Clamped to 0..maxVolume. Example: with a maximum of 7, pressing up at 7 stays at 7 but still
     * plays the alert.
     */
    private void adjustVolume(int amount) {
        int newVolume = volume + amount;
        newVolume = Math.max(0, newVolume);
        newVolume = Math.min(maxVolume, newVolume);
        setVolume(newVolume);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        released = true;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        if (icon == null) {
            findIcon(v).setVisibility(View.GONE);
        } else {
            findIcon(v).setImageDrawable(icon);
        }

        // The dialog view takes focus so volume key presses reach onKey instead of the system.
        v.setOnKeyListener(this);
        v.setFocusableInTouchMode(true);
        v.requestFocus();

        seekBar = findSeekBar(v);
        // Each bind starts from the controller's current level, makes it the cancel target, and
        // clears any mute.
        volume = volumeController.getVolume();
        savedVolume = volume;
        maxVolume = volumeController.getMaxVolume();
        volumeBeforeMute = -1;

        seekBar.setMax(maxVolume);
        seekBar.setProgress(volume);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (! released) {
            if (positiveResult) {
                savedVolume = volume;
                // apply() writes the preference asynchronously.
                getSharedPreferences().edit().putInt(getKey(), volume).apply();
                callChangeListener(volume);
            } else {
                volume = savedVolume;
                volumeController.setVolume(volume);
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Before the first bind there is no bar, so keys are not consumed.
        if (seekBar == null) {
            return false;
        }
        // Only ACTION_DOWN events, including key repeats, change the level. Other actions return
        // false.
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;

        if (keyDown) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    toggleMute();
                    return true;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    adjustVolume(- 1);
                    return true;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    adjustVolume(+ 1);
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are applied here. Programmatic progress updates come from setVolume
        // itself.
        if (fromUser) {
            setVolume(progress);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Restores only from a VolumeSavedState; null or any other state goes to the superclass.
        if (state == null || ! state.getClass().equals(VolumeSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        // Restore the state
        VolumeSavedState settings = (VolumeSavedState) state;
        super.onRestoreInstanceState(settings.getSuperState());
        savedVolume = settings.getSavedVolume();
        volumeBeforeMute = settings.getVolumeBeforeMute();
        // A volume of -1 means the dialog was never bound, so nothing is applied and no alert is
        // played.
        if (settings.getVolume() >= 0) {
            setVolume(settings.getVolume());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent instances save no volume fields. Their levels are re-read from the controller
        // when the dialog is bound again.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        return new VolumeSavedState(superState, savedVolume, volume, volumeBeforeMute);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ending a drag plays the alert once more at the final level.
        volumeController.playAlert();
    }
}
