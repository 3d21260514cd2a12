/*
 * A button with three states, Off, On and Indeterminate, drawn by a drawable whose level is set to
 * the state's ordinal (0, 1 or 2). The starting state and one of four click sequences come from
 * XML attributes. Each click calls toggle, which looks up the next state in nextState and applies
 * it through applyState, which also notifies the listener. When a drawable is present, the view
 * measures itself to the drawable's intrinsic size and draws it at the left edge, placed
 * vertically by the gravity.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import app.nav.DrawableRes;
import app.nav.StyleableRes;

public class TriState extends androidx.appcompat.widget.AppCompatButton {

    /* default states */
    private static final Sequence DEFAULT_SEQUENCE   = Sequence.ToggleOnOff;
    private static final State DEFAULT_STATE  = State.Off;

    private final Sequence sequence;
    private Drawable buttonDrawable;
    private OnStateChangeListener stateChangeListener;
    private State state;
    /**
     * True only while the state listener runs, to block nested notifications.
     */
    private boolean notifying;

    /**
     * AT_MOST caps the fallback, EXACTLY takes the given size and UNSPECIFIED takes the fallback;
     * e.g. AT_MOST 100 with a 48 px drawable gives 48.
     */
    private int measureDimension(int spec, int fallback) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        int result;
        switch (mode) {
            case MeasureSpec.AT_MOST:
                result = Math.min(size, fallback);
                break;
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            default:
                result = fallback;
                break;
        }
        return result;
    }

    /**
     * Toggle sequences alternate Off and On and only ever leave Indeterminate: toward On for
     * ToggleOnOff and toward Off for ToggleOffOn. The cycles visit all three states:
     * CycleIndeterminateOnOff goes On, Off, Indeterminate, On; CycleIndeterminateOffOn goes Off,
     * On, Indeterminate, Off.
     */
    private State nextState(final State current) {
        State next = current;
        switch (current) {
            case On:
                switch (sequence) {
                    case ToggleOnOff:
                    case ToggleOffOn:
                    case CycleIndeterminateOnOff:
                        next = State.Off;
                        break;
                    case CycleIndeterminateOffOn:
                        next = State.Indeterminate;
                        break;
                }
                break;
            case Off:
                switch (sequence) {
                    case ToggleOnOff:
                    case ToggleOffOn:
                    case CycleIndeterminateOffOn:
                        next = State.On;
                        break;
                    case CycleIndeterminateOnOff:
                        next = State.Indeterminate;
                        break;
                }
                break;
            case Indeterminate:
                switch (sequence) {
                    case ToggleOnOff:
                    case CycleIndeterminateOnOff:
                        next = State.On;
                        break;
                    case ToggleOffOn:
                    case CycleIndeterminateOffOn:
                        next = State.Off;
                        break;
                }
                break;
        }
        return next;
    }

    private void applyState(State newState) {
        state = newState;
        buttonDrawable.setLevel(newState.ordinal());
        // A listener that calls setState or toggle from its callback changes the state and
        // drawable, but the flag suppresses the nested callback.
        if (stateChangeListener != null && !notifying) {
            notifying = true;
            stateChangeListener.onStateChanged(this, newState);
            notifying = false;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (buttonDrawable != null) {
            // Passes pressed, focused and similar states on so the drawable can show them.
            buttonDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    public State getState() {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (buttonDrawable != null) {
            // Top gravity, or any other value, keeps y at 0. For example, a 60 px tall view with a
            // 24 px drawable gives y 36 for bottom and 18 for center.
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = buttonDrawable.getIntrinsicHeight();

            int y = 0;

            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }

            int buttonWidth = buttonDrawable.getIntrinsicWidth();

            // Drawn at the left edge at its intrinsic width, whatever the horizontal gravity.
            buttonDrawable.setBounds(0, y, buttonWidth, y + height);
            buttonDrawable.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (buttonDrawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(
                measureDimension(widthMeasureSpec, buttonDrawable.getIntrinsicWidth()),
                measureDimension(heightMeasureSpec, buttonDrawable.getIntrinsicHeight())
            );
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public boolean performClick() {
        // The state advances before the base class runs click listeners, so an OnClickListener
        // already reads the new state.
        toggle();
        return super.performClick();
    }

    public void setButtonDrawable(Drawable d) {
        // A null drawable is ignored and the current one stays in place.
        if (d != null) {
            if (buttonDrawable != null) {
                // The old drawable's callback and scheduled work are removed so it no longer
                // drives this view.
                buttonDrawable.setCallback(null);
                unscheduleDrawable(buttonDrawable);
            }
            d.setCallback(this);
            d.setState(getDrawableState());
            // The new drawable starts at the current state's level and at the view's visibility.
            d.setLevel(state.ordinal());
            d.setVisible(getVisibility() == VISIBLE, false);
            buttonDrawable = d;
            // Keeps the view at least as tall as the drawable.
            setMinHeight(buttonDrawable.getIntrinsicHeight());
        }
        refreshDrawableState();
    }

    public void setOnStateChangeListener(OnStateChangeListener l) {
        stateChangeListener = l;
    }

    public void setState(State newState) {
        applyState(newState);
    }

    public void toggle() {
        applyState(nextState(state));
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the button drawable lets its invalidation and animation callbacks reach this
        // view.
        return super.verifyDrawable(who) || (who == buttonDrawable);
    }

    public interface OnStateChangeListener {
        void onStateChanged(TriState buttonView, State state);
    }

    public enum State {
        Off, On, Indeterminate
    }

    private enum Sequence {
        ToggleOnOff, ToggleOffOn, CycleIndeterminateOnOff, CycleIndeterminateOffOn
    }

    public TriState(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriState(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attributes = context.obtainStyledAttributes(
            attrs, StyleableRes.TriState, defStyleAttr, 0
        );
        // Attribute values are used directly as enum ordinals, so they must lie within the
        // Sequence and State ranges; the defaults are ToggleOnOff and Off.
        int sequenceId = attributes.getInt(StyleableRes.TriState_sequence, DEFAULT_SEQUENCE.ordinal());
        int stateId = attributes.getInt(StyleableRes.TriState_state, DEFAULT_STATE.ordinal());
        Drawable drawable = ResourcesCompat.getDrawable(
            getResources(), DrawableRes.btn_tristate, null
        );

        sequence = Sequence.values()[sequenceId];
        state = State.values()[stateId];
        // If the resource does not load, no drawable is set and onMeasure falls back to the
        // button's normal measuring.
        if (drawable != null) {
            setButtonDrawable(drawable);
        }
        attributes.recycle();
    }
}
