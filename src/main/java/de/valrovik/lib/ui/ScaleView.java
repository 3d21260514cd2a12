/*
 * Draws a map scale bar with a distance label. updateScale picks a round distance from STEPS that
 * fits the view width at the given metres per pixel, formats it in m or km, and sizes a centred
 * label box and bar to it. onSizeChanged lays out the text baseline and bar height, then reruns
 * updateScale with the stored scale. draw paints the translucent box, outlines the bar, fills its
 * right half and writes the label above.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import de.valrovik.lib.FormatUtils;

/**
 * View for display of scale graphics together with distance label.
 */
public class ScaleView extends View {

    /** Different values to try for scale labels. */
    private static final int[] STEPS = {
            10, 12, 15, 20, 25, 30, 40, 50, 60, 75, 80, 100
    };
    /**
     * scaledDensity sizes the text; density sizes padding and strokes.
     */
    private final float scaledDensity;
    private final float density;
    /**
     * Two dp in pixels, left on each side of the bar inside the label box.
     */
    private final int padding;

    private final Rect fullRect;
    private final Rect labelRect;
    private final Rect barRect;

    private final Paint fillPaint;
    private final Paint textPaint;

    private double scale;
    private int baselineY;
    private String label;

    public ScaleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleView(final Context context, final AttributeSet attrs,
                     final int defStyle) {
        super(context, attrs, defStyle);

        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        density = getResources().getDisplayMetrics().density;
        padding = Math.round(2 * density);

        fullRect = new Rect();
        labelRect = new Rect();
        barRect = new Rect();

        fillPaint = new Paint();
        textPaint = new Paint();

        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(15f * scaledDensity);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);

        // The view has no size yet, so this only stores 100 as the scale and empties the label;
        // onSizeChanged later lays out with it.
        updateScale(100.0d);
    }

    /**
     * Convert the given distance to a locale-specific string with a hair space between the
     * value and unit suffix.
     * @param meters the distance in meters
     * @return the formatted string
     */
    private String formatDistance(double meters) {

        final String unit;
        // Adding 0.5 switches to km for values that would round to 1000 m. Example: 999.6 becomes
        // 0.9996 km and, not being whole, formats as 1.0 km; 1500 gives 1.5 km; 2000 gives 2 km.
        if (meters + 0.5d >= 1000.0d) {
            meters /= 1000.0d;
            unit = "km";
        } else {
            unit = "m";
        }
        // Whole values are shown without decimal place.
        final String format = meters == (int) (0.5d + meters) ? "%.0f%c%s" : "%.1f%c%s";
        return String
                .format(FormatUtils.getLocale(getResources()), format, meters, '\u200a', unit);
    }

    /**
     * Calculate new values for dependent variables describing the scale.
     * @param scale display scale (meters per pixel)
     */
    private void updateScale(final double scale) {
        this.scale = scale;
        // Needs a positive scale and a laid-out width; otherwise the label is emptied and the
        // rectangles keep their previous values.
        if (scale > 0 && fullRect.width() > 0) {
            // The usable bar length is the width minus padding on both sides, converted to metres
            // and rounded with FormatUtils.roundToBucket over STEPS.
            final double displayLength = FormatUtils.roundToBucket((fullRect.width() - 2 * padding)
                    * scale, STEPS);
            label = formatDistance(displayLength);
            // The box is wide enough for both the bar plus padding and the label plus four scaled
            // pixels. Example: if 500 m is chosen at 2 m/px with 4 px padding, the box is 258 px
            // unless the label is wider.
            final int width = (int) Math
                    .max(displayLength / scale + 2 * padding,
                            textPaint.measureText(label) + scaledDensity * 4);

            labelRect.set(fullRect);
            // The box is centred horizontally in the view.
            labelRect.left = (fullRect.width() - width) / 2;
            labelRect.right = labelRect.left + width;

            barRect.left = labelRect.left + padding;
            barRect.right = labelRect.right - padding;
        } else {
            label = "";
        }
    }

    @Override public void draw(final Canvas canvas) {
        super.draw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        final int middleX = fullRect.width() / 2;

        final int startX = barRect.left;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(208, 255, 255, 255));
        canvas.drawRect(labelRect, fillPaint);

        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStrokeWidth(1f * density);
        canvas.drawRect(barRect, fillPaint);

        // The left edge moves to the middle to fill only the right half; restoring it keeps the
        // next draw's outline correct, since updateScale does not reset it.
        barRect.left = middleX;
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(barRect, fillPaint);
        barRect.left = startX;

        canvas.drawText(label, middleX, baselineY, textPaint);
    }

    @Override
    public boolean isClickable() { return false; }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        getDrawingRect(fullRect);
        final int textHeight = Math.round(textPaint.descent() - textPaint.ascent());
        final float margin = 2 * scaledDensity;
        // ascent is negative, so the baseline sits the text ascent plus the margin below the top.
        baselineY = Math.round(margin - textPaint.ascent());

        barRect.set(fullRect);
        // The bar starts below the text line, the margin and one more scaled pixel, and ends
        // padding above the view bottom; updateScale sets its left and right.
        barRect.top = (int) (textHeight + margin + scaledDensity);
        barRect.bottom = barRect.bottom - padding;

        // Rerun so the bar and label fit the new width.
        updateScale(scale);
    }

    /**
     * @param scale display scale (meters per pixel)
     */
    public void setScale(final double scale) {
        updateScale(scale);
        invalidate();
    }
}
