package de.valrovik.lib.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.widget.MediaController;

import androidx.appcompat.widget.Toolbar;

import app.nav.IdRes;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.audio.AudioPlayer;
import de.valrovik.lib.info.ActionSpan;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.info.PoiInfoController;
import de.valrovik.lib.ui.ActiveTextView;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static de.valrovik.lib.ui.fragment.SearchTest.find;
import static de.valrovik.lib.ui.fragment.SearchTest.search;
import static de.valrovik.lib.ui.fragment.SearchTest.select;
import static de.valrovik.lib.ui.fragment.SearchTest.shown;
import static de.valrovik.lib.ui.fragment.SearchTest.tapResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The POI page opened from a search on the sample dataset. */
@RunWith(RobolectricTestRunner.class)
public class POIInfoFragmentTest {
    private NavActivity nav;

    @Before
    public void startApp() throws Exception {
        nav = AppFixture.startApp().get();
    }

    /** Finds the POI by its name within 5 km and opens its page. */
    private String openPoi(String name) {
        find(nav, "Name");
        select(nav, IdRes.radiusList, 3);
        search(nav, name);
        tapResult(nav, name);
        assertTrue(shown(nav) instanceof POIInfoFragment);
        return ((ActiveTextView) nav.findViewById(IdRes.poiInfo)).getText().toString().replace('\u200a', ' ');
    }

    private boolean inMenu(int id) {
        final Menu menu = ((Toolbar) nav.findViewById(IdRes.toolbar)).getMenu();
        return menu.findItem(id).isVisible();
    }

    /** Taps the link with the label in the page's text. */
    private Intent tapLink(String label) {
        final ActiveTextView page = nav.findViewById(IdRes.poiInfo);
        final Spanned text = (Spanned) page.getText();
        final int offset = text.toString().indexOf(label) + label.length() / 2;
        assertEquals(1, text.getSpans(offset, offset, ActionSpan.class).length);
        AppFixture.tapText(page, offset);
        AppFixture.idle();
        assertTrue(shown(nav) instanceof MapFragment);
        return shadowOf(nav).getNextStartedActivity();
    }

    @Test
    public void showsAPoisPageFromTheDatasetWithItsMenu() {
        final String text = openPoi("Infopunkt Marktplatz");

        assertTrue(text, text.startsWith("Info point market square"));
        assertTrue(text, text.contains("The market square with its town hall"));
        assertTrue(text, text.contains("163 m S"));
        assertTrue(inMenu(IdRes.actionShowInMap));
        assertTrue(inMenu(IdRes.actionSetHomePos));
        assertFalse(inMenu(IdRes.actionShowTrack));
        assertFalse(inMenu(IdRes.actionPlayAudio));
    }

    @Test
    public void showsThePlacesNameAndDistanceForAPoiWithoutInfo() {
        final String text = openPoi("Parkplatz Burgplatz");

        assertTrue(text, text.startsWith("Parkplatz Burgplatz"));
        assertTrue(text, text.contains("Distance from your position"));
        assertTrue(text, text.contains("336 m W"));
        assertFalse(inMenu(IdRes.actionPlayAudio));
    }

    @Test
    public void thePageLoadedAgainBeforeItsTextArrivesStaysOpenWithTheText() {
        openPoi("Parkplatz Burgplatz");
        final Poi poi = PoiArguments.fromBundle(shown(nav).getArguments()).getPoi();
        final PoiInfoController info = nav.getAppComponent().getPoiInfoController();

        info.loadPoi(poi);
        info.loadPoi(poi);
        AppFixture.idle();

        assertTrue(shown(nav) instanceof POIInfoFragment);
        final String text = ((ActiveTextView) nav.findViewById(IdRes.poiInfo)).getText().toString();
        assertTrue(text, text.startsWith("Parkplatz Burgplatz"));
    }

    @Test
    public void playAudioLoadsThePoisAudioIntoThePlayerAndPlayAfterPauseGoesOn() {
        final File audio = new File(JNIGlue.getInstance().datasetPath(), "custom_data/audio/palaeon.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        openPoi("Pal\u00e4on");

        shadowOf(nav).clickMenuItem(IdRes.actionPlayAudio);
        AppFixture.idle();

        assertTrue(shown(nav) instanceof MapFragment);
        final AudioPlayer player = nav.getAppComponent().getAudioPlayer();
        assertTrue(player.isPlaying());
        final MediaController controls = (MediaController) ReflectionHelpers.getField(shown(nav), "anchoredPopup");
        assertTrue(controls.isShowing());

        // paused after two seconds, play goes on from there
        final View playPause = controls.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android"));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        playPause.performClick();
        assertFalse(player.isPlaying());
        final int paused = player.getCurrentPosition();
        playPause.performClick();
        AppFixture.idle();

        assertTrue(player.isPlaying());
        assertTrue(paused + " " + player.getCurrentPosition(), paused >= 2000 && player.getCurrentPosition() >= paused);
    }

    @Test
    public void phoneMailAndWebLinksStartTheirApps() {
        openPoi("Tourist-Information Sch\u00f6ningen");
        Intent intent = tapLink("05352 1234");
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:053521234", intent.getDataString());

        openPoi("Tourist-Information Sch\u00f6ningen");
        intent = tapLink("info@schoeningen.example");
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:info@schoeningen.example", intent.getDataString());

        openPoi("Tourist-Information Sch\u00f6ningen");
        intent = tapLink("www.schoeningen.example");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.schoeningen.example", intent.getDataString());
    }
}
