/*
 * Receives chart points in order, each tagged with a pen flag, and draws them onto a canvas.
 */
package de.valrovik.lib.track.chart;

import android.graphics.Canvas;

public interface Renderer {

	void addPoint(float x, float y, boolean penDown);

	void draw(Canvas canvas);

}
