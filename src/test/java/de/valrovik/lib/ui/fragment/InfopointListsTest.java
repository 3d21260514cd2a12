package de.valrovik.lib.ui.fragment;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import app.nav.IdRes;
import app.nav.R;

import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InfopointListsTest {

    /** Opens the drawer's item and returns the names its list shows, nearest first. */
    private static List<String> openFromDrawer(NavActivity nav, int item) {
        ((NavigationView) nav.findViewById(IdRes.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppFixture.idle();
        final ListView list = nav.findViewById(R.id.resultList);
        final ListAdapter rows = list.getAdapter();
        final List<String> names = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            names.add(((TextView) rows.getView(i, null, list).findViewById(R.id.resultName)).getText().toString());
        }
        return names;
    }

    @Test
    public void drawerListsTheInfopoints() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();

        assertEquals(Arrays.asList("Infopunkt Marktplatz", "Infopunkt Schloss", "Infopunkt Elmrand", "Paläon"),
                openFromDrawer(nav, IdRes.fragment_infopoints));
    }

    @Test
    public void drawerListsTheTouristInformation() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();

        assertEquals(Arrays.asList("Tourist-Information Schöningen"), openFromDrawer(nav, IdRes.fragment_touristinfo));
    }
}
