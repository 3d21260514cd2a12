package de.valrovik.lib.ui.fragment;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import de.valrovik.guide.lappwald.bikern.R;
import app.nav.IdRes;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.PositionManager;
import de.valrovik.lib.map.PlotState;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The searches from the map screen on the sample dataset. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private NavActivity nav;

    @Before
    public void startApp() throws Exception {
        nav = AppFixture.startApp().get();
    }

    /** @return the fragment the navigation shows */
    static Fragment shown(NavActivity nav) {
        return ((NavHostFragment) nav.getSupportFragmentManager().findFragmentById(IdRes.nav_host_fragment))
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Clicks the item of the showing dialog that has the label. */
    static void choose(String label) {
        final AlertDialog dialog = AppFixture.shownDialog();
        final ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                AppFixture.idle();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** Picks a search from the dialog of the map menu "find". */
    static void find(NavActivity nav, String option) {
        shadowOf(nav).clickMenuItem(IdRes.find);
        choose(option);
    }

    /** Types the text, presses the search button and returns the names in the result list. */
    static List<String> search(NavActivity nav, String text) {
        ((EditText) nav.findViewById(IdRes.searchString)).setText(text);
        return search(nav);
    }

    static List<String> search(NavActivity nav) {
        assertTrue(nav.findViewById(IdRes.search).isEnabled());
        nav.findViewById(IdRes.search).performClick();
        AppFixture.idle();
        return names(nav);
    }

    static List<String> names(NavActivity nav) {
        final List<String> names = new ArrayList<>();
        final ListAdapter results = ((ListView) nav.findViewById(R.id.resultList)).getAdapter();
        for (int i = 0; results != null && i < results.getCount(); i++) {
            names.add(((SearchResult) results.getItem(i)).getName());
        }
        return names;
    }

    /** Taps the row of the result list with the name. */
    static void tapResult(NavActivity nav, String name) {
        final ListView list = nav.findViewById(R.id.resultList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((SearchResult) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppFixture.idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private View row(int position) {
        final ListView list = nav.findViewById(R.id.resultList);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void select(NavActivity nav, int spinnerId, int position) {
        ((Spinner) nav.findViewById(spinnerId)).setSelection(position);
        AppFixture.idle();
    }

    @Test
    public void findsATownByPartOfItsName() {
        find(nav, "Places");

        assertTrue(shown(nav) instanceof FindCityFragment);
        assertEquals(Arrays.asList("Sch\u00f6ningen"), search(nav, "sch\u00f6"));
        assertEquals("One result found.", ShadowToast.getTextOfLatestToast());
        assertEquals("Place", text(row(0), R.id.resultInfo));
    }

    @Test
    public void findsPoisByNameWithinTheRadius() {
        find(nav, "Name");

        // 1 km from the start position: the third info point lies 1.5 km away
        assertEquals(Arrays.asList("Infopunkt Marktplatz", "Infopunkt Schloss"), search(nav, "infopunkt"));
        assertEquals("2 results found.", ShadowToast.getTextOfLatestToast());
        assertEquals("Info point", text(row(0), R.id.resultInfo));
        select(nav, IdRes.radiusList, 1);
        assertEquals(Arrays.asList("Infopunkt Marktplatz", "Infopunkt Schloss", "Infopunkt Elmrand"), search(nav));
    }

    @Test
    public void findsPoisOfOneCategory() {
        find(nav, "Category");

        final Spinner categories = nav.findViewById(IdRes.searchList);
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            final TextView item = (TextView) categories.getAdapter().getView(i, null, categories);
            names.add(item.getText().toString());
            assertNotNull(item.getCompoundDrawables()[0]);
        }
        assertEquals(Arrays.asList("Info point", "Parking", "Sight", "Tourist information"), names);
        select(nav, IdRes.searchList, 2);
        select(nav, IdRes.radiusList, 3);
        assertEquals(Arrays.asList("H\u00f6rstation Salzquelle", "Pal\u00e4on"), search(nav));
    }

    @Test
    public void findsATrackByItsCourseWhenTracksAreEnabled() {
        ReflectionHelpers.setField(nav.getAppComponent().getSearchManager(), "tracksEnabled", true);
        find(nav, "Track course");

        assertEquals(Arrays.asList("Elmrunde"), search(nav, "elmr"));
        assertEquals("Track", text(row(0), R.id.resultInfo));
        tapResult(nav, "Elmrunde");
        assertTrue(shown(nav) instanceof TrackInfoFragment);
    }

    @Test
    public void longPressListsThePoisNearThatPoint() {
        // the map at the start position, zoomed out to 1:5000: a press reaches 380 m
        for (int i = 0; i < 4; i++) {
            nav.findViewById(IdRes.zoomOut).performClick();
        }
        final PlotState plotted = ReflectionHelpers.getField(nav.getAppComponent().getPlotRenderer(), "lastState");
        AppFixture.waitUntil("the map at 1:5000", () -> plotted.zoomIndex == 5);
        final View map = nav.findViewById(IdRes.map);
        final float x = map.getWidth() / 2f;
        final float y = map.getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, y, 0));
        AppFixture.idle();

        assertTrue(shown(nav) instanceof ShowNearByFragment);
        assertEquals(Arrays.asList("Tourist-Information Sch\u00f6ningen", "Infopunkt Marktplatz", "Parkplatz Burgplatz"),
                names(nav));
    }

    @Test
    public void showsAResultsInfoPageOrItOnTheMap() {
        find(nav, "Name");
        search(nav, "marktplatz");
        tapResult(nav, "Infopunkt Marktplatz");
        assertTrue(shown(nav) instanceof POIInfoFragment);

        nav.onBackPressed();
        AppFixture.idle();
        ((SearchResultFragment) shown(nav).getChildFragmentManager().findFragmentById(IdRes.resultListFragment))
                .skipActionDialog = false;
        tapResult(nav, "Infopunkt Marktplatz");
        choose("Show in map");

        assertTrue(shown(nav) instanceof MapFragment);
        final PositionManager positions = nav.getAppComponent().getPositionManager();
        assertTrue(positions.isNavigating());
        assertEquals(0, positions.getCurrentCoord().distanceTo(new Coord(52.13880, 10.96600)), 1);
    }

    @Test
    public void searchBranches() {
        find(nav, "Places");
        assertFalse(nav.findViewById(IdRes.search).isEnabled());
        assertEquals(Arrays.asList(), search(nav, "xyz"));
        assertEquals("Nothing found.", ShadowToast.getTextOfLatestToast());

        nav.onBackPressed();
        AppFixture.idle();
        JNIGlue.getInstance().clearDataset();
        nav.onSearchRequested();
        assertEquals("There is no map to search in.", ShadowToast.getTextOfLatestToast());
    }
}
