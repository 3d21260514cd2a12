package de.valrovik.lib.ui.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;

import app.nav.IdRes;

import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NavActivityTest {

    @Test
    public void theDrawerReachesADestination() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        final DrawerLayout drawer = nav.findViewById(IdRes.drawer_layout);
        final Toolbar toolbar = nav.findViewById(IdRes.toolbar);
        final ArrayList<View> up = new ArrayList<>();
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        AppFixture.waitUntil("the drawer to open", () -> AppFixture.draw(nav) != null && drawer.isDrawerOpen(GravityCompat.START));

        ((NavigationView) nav.findViewById(IdRes.nav_view)).getMenu().performIdentifierAction(IdRes.fragment_help, 0);
        AppFixture.waitUntil("the drawer to close", () -> AppFixture.draw(nav) != null && !drawer.isDrawerOpen(GravityCompat.START));

        final NavHostFragment host = (NavHostFragment) nav.getSupportFragmentManager()
                .findFragmentById(IdRes.nav_host_fragment);
        assertEquals(IdRes.fragment_help, host.getNavController().getCurrentDestination().getId());
    }
}
