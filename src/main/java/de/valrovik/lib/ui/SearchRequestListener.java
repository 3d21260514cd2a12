package de.valrovik.lib.ui;

/**
 * Optional for navigation fragments: NavActivity reports search as handled whenever its primary
 * fragment implements this.
 */
public interface SearchRequestListener {
    /**
     * This hook is called when the user signals the desire to start a search.
     *
     * <p>The hosting activity forwards its {@link android.app.Activity#onSearchRequested()}
     * to the current navigation fragment, if that implements this interface.
     *
     * @return {@code true} if search launched, and {@code false} if
     *         the fragment does not use search.
     */
    boolean onSearchRequested();
}
