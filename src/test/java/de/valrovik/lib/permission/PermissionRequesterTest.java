package de.valrovik.lib.permission;

import android.content.Intent;
import android.provider.Settings;

import androidx.navigation.fragment.NavHostFragment;

import app.nav.IdRes;
import app.nav.StringResources;

import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    @Test
    public void allowingTheLocationStartsGpsAndTheBackgroundRationaleShowsOnce() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        assertFalse(AppHolders.getAppHolder().getGpsManager().isStarted());

        assertTrue(AppFixture.answerPermissions(nav, true));
        AppFixture.idle();

        assertTrue(AppHolders.getAppHolder().getGpsManager().isStarted());
        assertEquals(nav.getString(StringResources.rationaleGPSBackground),
                shadowOf(AppFixture.shownDialog()).getMessage());
        AppFixture.shownDialog().dismiss();

        final NavHostFragment host = (NavHostFragment) nav.getSupportFragmentManager()
                .findFragmentById(IdRes.nav_host_fragment);
        host.getNavController().navigate(IdRes.fragment_help);
        host.getNavController().navigate(IdRes.fragment_map);
        AppFixture.idle();
        assertNull(AppFixture.shownDialog());
        final Intent settings = shadowOf(nav).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void denyingTheLocationLeavesGpsOff() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();

        assertTrue(AppFixture.answerPermissions(nav, false));
        AppFixture.idle();

        assertFalse(AppHolders.getAppHolder().getGpsManager().isStarted());
        assertNull(AppFixture.shownDialog());
    }
}
