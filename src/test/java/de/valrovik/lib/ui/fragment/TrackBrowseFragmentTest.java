package de.valrovik.lib.ui.fragment;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.nav.IdRes;
import app.nav.StringResources;

import com.google.android.material.navigation.NavigationView;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackBrowseFragmentTest {

    static Fragment shownFragment(NavActivity nav) {
        AppFixture.idle();
        final NavHostFragment host = (NavHostFragment) nav.getSupportFragmentManager()
                .findFragmentById(IdRes.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static ListView openTracks(NavActivity nav) {
        final NavigationView drawer = nav.findViewById(IdRes.nav_view);
        drawer.getMenu().performIdentifierAction(IdRes.fragment_trackbrowse, 0);
        return shownFragment(nav).requireView().findViewById(IdRes.list);
    }

    static void tapRow(NavActivity nav, ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                AppFixture.idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String rows(ListView list) {
        final StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
        }
        return rows.toString();
    }

    @Test
    public void drawerTracksListsTheTopFolderAFolderOpensAndClosesATrackOpensItsPage() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();

        final ListView list = openTracks(nav);
        assertEquals("Elmrunde, Salzquellenweg, Short loops", rows(list));

        tapRow(nav, list, "Short loops");
        final String up = nav.getString(StringResources.folderUp);
        assertEquals(up + ", Burgplatzrunde", rows(list));
        tapRow(nav, list, up);
        assertEquals("Elmrunde, Salzquellenweg, Short loops", rows(list));
        tapRow(nav, list, "Short loops");

        tapRow(nav, list, "Burgplatzrunde");
        final Fragment page = shownFragment(nav);
        assertEquals(TrackInfoFragment.class, page.getClass());
        assertEquals(5L, ((TrackEntry) page.requireArguments().getParcelable("track")).getID());
        assertEquals(nav.getString(StringResources.noFurtherInfo),
                ((TextView) page.requireView().findViewById(IdRes.text)).getText().toString());
    }
}
