package de.valrovik.lib.audio;

/**
 * Plays the alert sound at its own volume.
 */
public interface Chime {
    int getMaxVolume();

    int getVolume();

    void setVolume(int volume);

    void playAlert();
}
