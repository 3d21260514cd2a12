package de.valrovik.lib.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import de.valrovik.test.AppFixture;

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

        AppFixture.tapText(view, text.indexOf("lappwald"));
        AppFixture.tapText(view, text.indexOf("info"));

        assertEquals(Arrays.asList(Uri.parse("http://www.lappwald.de"), Uri.parse("mailto:info@lappwald.de")),
                tapped);
    }
}
