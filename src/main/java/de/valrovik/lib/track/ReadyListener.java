/*
 * Callback fired when a component signals it is ready.
 */
package de.valrovik.lib.track;

public interface ReadyListener {
    void onReady();
}
