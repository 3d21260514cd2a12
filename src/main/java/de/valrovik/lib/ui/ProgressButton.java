/*
 * Compound control that inflates a layout with three labels: the kind of match (track or route),
 * its direction, and a length or off-track text. At construction the kind and length labels get
 * fixed widths taken from the widest of their possible texts, so changing text does not shift the
 * layout. Clicks on the first child are forwarded as a click on the whole control.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;

/**
 * Button control for display of the current progress status.
 */
public class ProgressButton extends RelativeLayout implements View.OnClickListener {

    private final TextView kindText;
    private final TextView dirText;
    private final TextView lengthText;

    public ProgressButton(Context context,
                          AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context,
                          AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);

        // The three lookups below need these ids to be present in the inflated layout.
        View.inflate(context, LayoutRes.btn_progress, this);
        kindText = findViewById(IdRes.progressKind);
        dirText = findViewById(IdRes.progressDir);
        lengthText = findViewById(IdRes.progressLen);

        fitWidth(kindText, getResources().getString(StringResources.progressTrack),
                getResources().getString(StringResources.progressRoute));
        // The length label is sized for a sample distance and both off-track texts.
        fitWidth(lengthText, "99.99km",
                getResources().getString(StringResources.progressOffTrack),
                getResources().getString(StringResources.progressOffRoute));

        getChildAt(0).setOnClickListener(this);
    }

    private int directionString(boolean backward, boolean multi) {

        // backward and multi pick one of four strings; setTrackNoMatch always passes multi false.
        return backward ? multi ? StringResources.progressBackwardMulti :
                StringResources.progressBackward :
                multi ? StringResources.progressForwardMulti : StringResources.progressForward;
    }

    private int measureTextWidth(Paint paint, String text) {

        Rect rect = new Rect();
        // Uses the width of the glyph bounds rather than the advance width.
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    private int measureMaxWidth(Paint paint, String... text) {

        // Starts at 0, so with no texts only the one-character padding remains.
        int width = 0;
        for (String aText : text) {
            width = Math.max(width, measureTextWidth(paint, aText));
        }
        // Pad by the width of one character.
        return width + measureTextWidth(paint, "1");
    }

    private void fitWidth(TextView view, String... text) {
        TextPaint paint = view.getPaint();
        // The width is set only when both paint and layout params exist; otherwise the label keeps
        // its layout width.
        if (paint != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.width = measureMaxWidth(paint,
                        text);
                view.setLayoutParams(params);
            }
        }
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override public boolean shouldDelayChildPressedState() { return true; }

    public void setTrackMatch(boolean backward, boolean multi, double length) {
        kindText.setText(StringResources.progressTrack);
        dirText.setText(directionString(backward, multi));
        lengthText.setText(DistanceFormatter.formatDistance(length, lengthText.getContext()));
        dirText.setVisibility(VISIBLE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override public void onClick(View view) {
        // A click on the inner child is reported as this control's click, so a listener set on the
        // button receives it.
        performClick();
    }

    public void setRouteMatch(double length) {
        kindText.setText(StringResources.progressRoute);
        lengthText.setText(DistanceFormatter.formatDistance(length, lengthText.getContext()));
        // INVISIBLE keeps the direction label's space, so the length label stays in place.
        dirText.setVisibility(INVISIBLE);
    }

    public void setTrackNoMatch(boolean backward) {
        kindText.setText(StringResources.progressTrack);
        dirText.setText(directionString(backward, false));
        lengthText.setText(StringResources.progressOffTrack);
        dirText.setVisibility(VISIBLE);
    }
}
