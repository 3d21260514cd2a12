package de.valrovik.lib.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.nav.IdRes;
import app.nav.RawIds;
import app.nav.StringResources;

import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.track.TrackManager;
import de.valrovik.lib.ui.ProgressButton;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTrackTest {

    private static int second;

    /** The GPS receiver reports a fix at the position, as a GGA sentence. */
    static void ride(NavActivity nav, double lat, double lon) {
        second++;
        final String sentence = String.format(Locale.ROOT, "$GNGGA,1015%02d.00,%02d%07.4f,N,%03d%07.4f,E,1,08,1.0,110.0,M,46.9,M,,*4A",
                second % 60, (int) lat, (lat % 1) * 60, (int) lon, (lon % 1) * 60);
        shadowOf(nav.getSystemService(LocationManager.class)).simulateNmeaMessage(sentence, 0L);
        AppFixture.idle();
    }

    private static String text(NavActivity nav, int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }

    /** The way left to the track's end, as the progress button shows it. */
    private static double progressMeters(NavActivity nav) {
        final String text = text(nav, IdRes.progressLen);
        final double value = Double.parseDouble(text.replaceAll("[^0-9.]", ""));
        return text.endsWith("km") ? value * 1000 : value;
    }

    @Test
    public void trackMenuOpensThePageWithoutLoadAndUnloadsOnlyAfterConfirmation() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        TrackInfoFragmentTest.loadTrack(nav, "Elmrunde");

        shadowOf(nav).clickMenuItem(IdRes.trackInfo);
        final Fragment page = TrackBrowseFragmentTest.shownFragment(nav);
        assertEquals(TrackInfoFragment.class, page.getClass());
        assertEquals(View.GONE, page.requireView().findViewById(IdRes.button).getVisibility());
        nav.onBackPressed();
        AppFixture.idle();

        shadowOf(nav).clickMenuItem(IdRes.trackUnload);
        AlertDialog dialog = AppFixture.shownDialog();
        assertEquals(nav.getString(StringResources.askRemoveTrack), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFixture.idle();
        assertTrue(AppHolders.getAppHolder().getTrackManager().isTrackLoaded());

        shadowOf(nav).clickMenuItem(IdRes.trackUnload);
        AppFixture.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.waitUntil("the track off the map", () -> !TrackInfoFragmentTest.mapShowsTrack());
        assertFalse(AppHolders.getAppHolder().getTrackManager().isTrackLoaded());
        assertEquals(View.GONE, nav.findViewById(IdRes.withProfile).getVisibility());
    }

    @Test
    public void ridingAlongTheTrackMovesTheProgressLeavingItChimesATapFlipsTheDirection() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + AppFixture.app().getPackageName() + "/" + RawIds.notify), new ShadowMediaPlayer.MediaInfo(400, 0));
        final NavActivity nav = AppFixture.startApp().get();
        AppFixture.answerPermissions(nav, true);
        TrackInfoFragmentTest.loadTrack(nav, "Elmrunde");
        final View back = nav.findViewById(IdRes.back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();

        ride(nav, 52.13500, 10.96750);
        final ProgressButton progress = nav.findViewById(IdRes.progress);
        AppFixture.waitUntil("the progress", progress::isVisible);
        final double first = progressMeters(nav);
        ride(nav, 52.13100, 10.97100);
        AppFixture.waitUntil("the way left to shrink", () -> progressMeters(nav) < first);
        assertEquals(nav.getString(StringResources.progressForward), text(nav, IdRes.progressDir));
        assertTrue(players.isEmpty());

        progress.getChildAt(0).performClick();
        AppFixture.idle();
        assertEquals(nav.getString(StringResources.progressBackward), text(nav, IdRes.progressDir));

        ride(nav, 52.20000, 11.10000);
        AppFixture.waitUntil("off track", () -> nav.getString(StringResources.progressOffTrack)
                .equals(text(nav, IdRes.progressLen)));
        assertEquals(1, players.size());
        assertEquals(RawIds.notify, players.get(0).getSourceResId());
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());
    }

    @Test
    public void withoutATrackNoneMatchesAndAReloadLoadsTheTrackAgain() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        final TrackManager tracks = AppHolders.getAppHolder().getTrackManager();
        assertFalse(tracks.isMatchingTrack(2));
        TrackInfoFragmentTest.loadTrack(nav, "Elmrunde");
        final int[] frames = {0};
        AppHolders.getAppHolder().getPlotRenderer().addObserver(state -> frames[0]++);

        tracks.reloadTrack();
        AppFixture.idle();

        assertTrue(tracks.isCurrentTrack(2));
        AppFixture.waitUntil("a new frame", () -> frames[0] > 0);
        AppFixture.waitUntil("the track on the map", TrackInfoFragmentTest::mapShowsTrack);
    }

    @Test
    public void theProfileShowsUnderTheMapWithALoadedTrack() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        assertEquals(View.GONE, nav.findViewById(IdRes.withProfile).getVisibility());

        TrackInfoFragmentTest.loadTrack(nav, "Elmrunde");

        assertEquals(View.VISIBLE, nav.findViewById(IdRes.withProfile).getVisibility());
        assertEquals(View.GONE, nav.findViewById(IdRes.withoutProfile).getVisibility());
    }
}
