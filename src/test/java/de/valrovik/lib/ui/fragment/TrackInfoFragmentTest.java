package de.valrovik.lib.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import app.nav.IdRes;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoFragmentTest {

    /** Whether the map shows a loaded track (the engine draws tracks red). */
    public static boolean mapShowsTrack() {
        final Bitmap map = AppHolders.getAppHolder().getPlotRenderer().getBitmap();
        for (int y = 0; map != null && y < map.getHeight(); y += 2) {
            for (int x = 0; x < map.getWidth(); x += 2) {
                final int pixel = map.getPixel(x, y);
                if (Color.red(pixel) > 150 && Color.green(pixel) < 60 && Color.blue(pixel) < 60) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the track's page from the catalogue and loads it on the map. */
    public static void loadTrack(NavActivity nav, String name) {
        TrackBrowseFragmentTest.tapRow(nav, TrackBrowseFragmentTest.openTracks(nav), name);
        TrackBrowseFragmentTest.shownFragment(nav).requireView().findViewById(IdRes.button).performClick();
        AppFixture.waitUntil("the track on the map", TrackInfoFragmentTest::mapShowsTrack);
    }

    @Test
    public void pageShowsTheDescriptionAndLoadPutsTheTrackOnTheMap() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        TrackBrowseFragmentTest.tapRow(nav, TrackBrowseFragmentTest.openTracks(nav), "Elmrunde");

        final TrackInfoFragment page = (TrackInfoFragment) TrackBrowseFragmentTest.shownFragment(nav);
        final TextView text = page.requireView().findViewById(IdRes.text);
        assertTrue(text.getText().toString(), text.getText().toString()
                .contains("Rundtour vom Marktplatz über den Elmrand zum Paläon und zurück."));
        final Spanned spanned = (Spanned) text.getText();
        assertEquals(1, spanned.getSpans(0, spanned.length(), ImageSpan.class).length);
        assertTrue(mapShowsTrack() == false);

        page.requireView().findViewById(IdRes.button).performClick();

        assertEquals(MapFragment.class, TrackBrowseFragmentTest.shownFragment(nav).getClass());
        assertTrue(AppHolders.getAppHolder().getTrackManager().isCurrentTrack(2));
        AppFixture.waitUntil("the track on the map", TrackInfoFragmentTest::mapShowsTrack);
    }

    @Test
    public void directionsToAPageWithoutTheLoadFlagTakeItsDefault() {
        final TrackEntry track = new TrackEntry(5, "Burgplatzrunde", 4, true);

        assertEquals(TrackBrowseFragmentDirections.actionToTrackInfo(track), TrackBrowseFragmentDirections.actionToTrackInfo(track));
        assertTrue(TrackBrowseFragmentDirections.actionToTrackInfo(track).isLoadButtonEnabled());
        assertEquals(MapFragmentDirections.actionTrackInfo(track), MapFragmentDirections.actionTrackInfo(track));
        assertTrue(MapFragmentDirections.actionTrackInfo(track).getLoadButtonEnabled());
    }
}
