package de.valrovik.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * View showing an arrow that points in the given bearing, clockwise from the top.
 */
public class DirectionView extends View {

    private final Paint arrowPaint;
    private final Path arrow;

    private double bearing;

    public DirectionView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DirectionView(final Context context, final AttributeSet attrs,
                         final int defStyle) {
        super(context, attrs, defStyle);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.RED);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAntiAlias(true);

        arrow = new Path();
        bearing = 0.0d;
    }

    /**
     * @param bearing the direction of the arrow in degrees
     */
    public void setBearing(final double bearing) {
        this.bearing = bearing;
        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        final float cx = w / 2f;
        final float cy = h / 2f;
        final float r = Math.min(w, h) / 2f;
        arrow.reset();
        arrow.moveTo(cx, cy - r);
        arrow.lineTo(cx + r / 2f, cy + r);
        arrow.lineTo(cx, cy + r / 2f);
        arrow.lineTo(cx - r / 2f, cy + r);
        arrow.close();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.rotate((float) bearing, getWidth() / 2f, getHeight() / 2f);
        canvas.drawPath(arrow, arrowPaint);
        canvas.restore();
    }
}
