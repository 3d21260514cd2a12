/*
 * Resolves taps on ActionSpan links with a tolerance circle instead of a single character offset.
 * On a finger-up event the touch is converted to layout coordinates, and a quick check at the
 * exact offset confirms that a link is there at all. A circular tap region is then built, and
 * every span range whose drawn text overlaps that region is collected. One hit goes to the
 * listener as a click, several as a list, and otherwise LinkMovementMethod handles the event. The
 * span list, regions and paths are reused across events, so the tap region must be built before
 * spans are collected.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Region;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.valrovik.lib.info.ActionSpan;

public class SpanLinkMovementMethod extends LinkMovementMethod {
    private final ActionSpan.LinkListener listener;
    private final List<ActionSpan> spans;

    private final Region tapRegion;
    private final Region selectionRegion;
    private final Region scratchRegion;
    private final Path tapPath;
    private final Path selectionPath;

    private final int touchSlop;

    private SpanLinkMovementMethod(ActionSpan.LinkListener listener, int dpi) {
        this.listener = listener;
        // Tap radius in pixels is an eighth of the screen density, using integer division; for
        // example, 480 dpi gives a 60 px radius and 420 dpi gives 52 px.
        this.touchSlop = dpi / 8;
        this.spans = new ArrayList<>();
        this.tapPath = new Path();
        this.selectionPath = new Path();
        this.tapRegion = new Region();
        this.selectionRegion = new Region();
        this.scratchRegion = new Region();
    }

    private void collectSpans(Spannable spannable, Layout layout) {
        // nextSpanTransition returns the limit when no further ActionSpan boundary lies before it,
        // and that value ends the loop.
        int documentLength = spannable.length() + 1;
        int start = 0;
        // walk through all span transitions and collect the spans whose text intersects the tap region
        while (true) {
            int end = spannable.nextSpanTransition(start, documentLength, ActionSpan.class);
            if (end >= documentLength)
                break;
            // Each step tests the text range between two consecutive span transitions.
            if (intersectsSelection(layout, start, end)) {
                ActionSpan[] newSpans = spannable.getSpans(start, end, ActionSpan.class);
                Collections.addAll(spans, newSpans);
            }
            start = end;
        }
    }

    public static LinkMovementMethod create(Context context, ActionSpan.LinkListener listener) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        return new SpanLinkMovementMethod(listener, dpi);
    }

    private int eventX(MotionEvent event, TextView widget) {
        // Converts view coordinates to layout coordinates by removing the padding and adding the
        // scroll offset; the Y version below does the same vertically.
        return (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
    }

    private int eventY(MotionEvent event, TextView widget) {
        return (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
    }

    private boolean hasSpanAt(int eventX, int eventY, Spannable buffer, Layout layout) {
        int line = layout.getLineForVertical(eventY);
        int off = layout.getOffsetForHorizontal(line, eventX);
        // A zero-length range returns the spans that cover that offset, so this asks whether a
        // link lies directly under the finger before the costlier region test runs.
        ActionSpan[] selection = buffer.getSpans(off, off, ActionSpan.class);
        return selection.length > 0;
    }

    /**
     * Build the touch region to intersect with the text selection.
     * <br/>
     * It is a circle of {@link #touchSlop} around the touchX, touchY coordinates.
     */
    private void buildTapRegion(int touchX, int touchY) {
        // scratchRegion is the square that bounds the circle. It clips the circle here and also
        // clips each text path in intersectsSelection.
        scratchRegion.set(touchX - touchSlop, touchY - touchSlop, touchX + touchSlop, touchY + touchSlop);
        tapPath.reset();
        tapPath.addCircle(touchX, touchY, touchSlop, Path.Direction.CW);
        tapRegion.setPath(tapPath, scratchRegion);
    }

    private boolean intersectsSelection(Layout layout, int start, int end) {
        // build the path for all text between start and end
        layout.getSelectionPath(start, end, this.selectionPath);
        // Text outside the tap square never enters selectionRegion. quickReject gives a cheap no
        // when the bounds are disjoint, and op INTERSECT replaces selectionRegion with the overlap
        // and returns true only if that overlap is non-empty.
        this.selectionRegion.setPath(selectionPath, scratchRegion);
        // check if text region intersects with tap region
        return !selectionRegion.quickReject(tapRegion) && selectionRegion.op(tapRegion, Region.Op.INTERSECT);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && widget.getLayout() != null) {
            // Cleared on every finger-up because the list is shared between events.
            spans.clear();
            int eventX = eventX(event, widget);
            int eventY = eventY(event, widget);
            Layout layout = widget.getLayout();
            if (hasSpanAt(eventX, eventY, buffer, layout)) {
                buildTapRegion(eventX, eventY);
                collectSpans(buffer, layout);
                if (!spans.isEmpty()) {
                    if (spans.size() == 1) {
                        listener.onLinkClicked(spans.iterator().next());
                    } else {
                        listener.onLinksFound(spans);
                    }
                    // Returning true consumes the event, so the superclass does not also act on
                    // the link.
                    return true;
                }
            }
        }
        // Other actions, taps with no link under them and taps whose circle meets no link text
        // fall through to LinkMovementMethod.
        return super.onTouchEvent(widget, buffer, event);
    }
}
