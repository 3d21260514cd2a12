package de.valrovik.lib.permission;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.navigation.fragment.NavHostFragment;

import app.nav.IdRes;
import app.nav.StringResources;

import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.lib.ui.fragment.TrackInfoFragmentTest;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    @Test
    public void allowingTheLocationStartsGpsTheBackgroundRationaleShowsOnceAndTheRequestUntilGranted() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        assertFalse(AppHolders.getAppHolder().getGpsManager().isStarted());

        assertTrue(AppFixture.answerPermissions(nav, true));
        AppFixture.idle();

        assertTrue(AppHolders.getAppHolder().getGpsManager().isStarted());
        assertEquals(nav.getString(StringResources.rationaleGPSBackground),
                shadowOf(AppFixture.shownDialog()).getMessage());
        AppFixture.shownDialog().dismiss();

        startedActivities(nav);

        // not granted: showing the map again asks for it once, the rationale stays away
        showMapAgain(nav);
        assertNull(AppFixture.shownDialog());
        final List<Intent> requests = startedActivities(nav);
        assertEquals(1, requests.size());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                requests.get(0).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // granted: showing the map again and loading a track start nothing
        assertTrue(AppFixture.answerPermissions(nav, true));
        showMapAgain(nav);
        TrackInfoFragmentTest.loadTrack(nav, "Elmrunde");
        assertEquals(Collections.emptyList(), startedActivities(nav));
    }

    @Test
    public void denyingTheLocationLeavesGpsOffAndTheMapShownAgainAsksNoMore() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();

        assertTrue(AppFixture.answerPermissions(nav, false));
        AppFixture.idle();

        assertFalse(AppHolders.getAppHolder().getGpsManager().isStarted());
        assertNull(AppFixture.shownDialog());

        showMapAgain(nav);
        assertNull(AppFixture.shownDialog());
    }

    @Test
    public void anInterruptedLocationRequestCountsAsNotGranted() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();

        // the system ends an interrupted request with no permissions and no results
        ReflectionHelpers.callInstanceMethod(nav, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(nav).getLastRequestedPermission().requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[0])
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[0])));
        AppFixture.idle();

        assertFalse(AppHolders.getAppHolder().getGpsManager().isStarted());
        assertNull(AppFixture.shownDialog());
    }

    /** @return the activities started since the last call (system screens, the permission request among them) */
    private static List<Intent> startedActivities(NavActivity nav) {
        final List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(nav).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    private static void showMapAgain(NavActivity nav) {
        final NavHostFragment host = (NavHostFragment) nav.getSupportFragmentManager()
                .findFragmentById(IdRes.nav_host_fragment);
        host.getNavController().navigate(IdRes.fragment_help);
        host.getNavController().navigate(IdRes.fragment_map);
        AppFixture.idle();
    }
}
