package de.valrovik.lib.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Taps on the links of an ActiveTextView. */
@RunWith(RobolectricTestRunner.class)
public class SpanLinkMovementMethodTest {

    @Test
    public void aLinkAtTheTextsStartAndTheLinkAfterItReportTheirTaps() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ActiveTextView view = new ActiveTextView(activity, null);
        final List<Uri> tapped = new ArrayList<>();
        view.setOnLinkListener(new ActiveTextView.OnLinkListener() {
            public void onAudio(Uri uri) {
                tapped.add(uri);
            }

            public void onPhone(Uri uri) {
                tapped.add(uri);
            }

            public void onEmail(Uri uri) {
                tapped.add(uri);
            }

            public void onWeb(Uri uri) {
                tapped.add(uri);
            }
        });
        final String text = "www.lappwald.de and info@lappwald.de";
        view.setAutoLinkText(text);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        tap(view, text.indexOf("lappwald"));
        tap(view, text.indexOf("info"));

        assertEquals(Arrays.asList(Uri.parse("http://www.lappwald.de"), Uri.parse("mailto:info@lappwald.de")),
                tapped);
    }

    private static void tap(ActiveTextView view, int offset) {
        final Layout layout = view.getLayout();
        final int line = layout.getLineForOffset(offset);
        final float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        final float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
