package de.valrovik.lib.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Compass rose of the map: the arrow points north on a map turned by the given bearing.
 */
public class CompassView extends DirectionView {

    public CompassView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param bearing the heading the map is turned to, in degrees
     */
    @Override
    public void setBearing(final double bearing) {
        super.setBearing(-bearing);
    }
}
