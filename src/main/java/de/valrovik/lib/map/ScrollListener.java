/*
 * Receives scroll deltas, stop and long-press positions, and reports whether scrolling is allowed.
 */
package de.valrovik.lib.map;

public interface ScrollListener
{
    
    public void onScroll( float dX, float dY );
	
    public boolean canScroll();

    public void onStop();

    public void onLongPress( float x, float y );

}
