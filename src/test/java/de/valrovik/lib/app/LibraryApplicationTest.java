package de.valrovik.lib.app;

import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import app.nav.AppNavDirections;
import app.nav.IdRes;
import app.nav.StringResources;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.LookupTrack;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.lib.ui.activity.ReturnToAppActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryApplicationTest {

    private static ActivityController<NavActivity> startWithGps() throws Exception {
        final ActivityController<NavActivity> nav = AppFixture.startApp();
        AppFixture.answerPermissions(nav.get(), true);
        AppFixture.idle();
        return nav;
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf(AppFixture.app().getSystemService(LocationManager.class));
    }

    @Test
    public void aLoadedTrackKeepsGpsInTheForegroundWhileTheAppIsAway() throws Exception {
        final ActivityController<NavActivity> nav = startWithGps();
        final TrackEntry[] track = new TrackEntry[1];
        JNIGlue.getInstance().lookupTrack("Lappwald-Touren/Elmrunde", new LookupTrack.Callback() {
            @Override
            public void onErrorNotFound(String message) {
            }

            @Override
            public void onTrackEntry(String tag, TrackEntry entry) {
                track[0] = entry;
            }
        });
        // the track page's "load"
        Navigation.findNavController(nav.get(), IdRes.nav_host_fragment)
                .navigate(AppNavDirections.actionMap().setMapCommand(4).setTrack(track[0]));
        AppFixture.idle();

        nav.pause().stop();
        final Intent service = shadowOf(AppFixture.app()).getNextStartedService();
        assertEquals(GPSKeepAliveService.class.getName(), service.getComponent().getClassName());
        final GPSKeepAliveService running = Robolectric.buildService(GPSKeepAliveService.class, service)
                .create().startCommand(0, 1).get();
        final Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals("channel_gps", notification.getChannelId());
        assertEquals(AppFixture.app().getString(StringResources.titleGPSNotification),
                shadowOf(notification).getContentTitle());
        assertEquals(ReturnToAppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(locationManager().getLocationUpdateListeners().isEmpty());

        nav.start();
        assertEquals(service.getComponent(), shadowOf(AppFixture.app()).getNextStoppedService().getComponent());
    }

    @Test
    public void whenTheGeofenceTrackingEndsWhileTheAppIsAwayGpsAndItsServiceStopUntilItStartsAgain() throws Exception {
        final ActivityController<NavActivity> nav = startWithGps();
        nav.pause().stop();
        final Intent service = shadowOf(AppFixture.app()).getNextStartedService();
        assertEquals(GPSKeepAliveService.class.getName(), service.getComponent().getClassName());

        // the geofence tracking, all that keeps the app alive, ends
        ((LibraryApplication) AppFixture.app()).setActive(false);
        AppFixture.idle();

        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        final Intent stopped = shadowOf(AppFixture.app()).getNextStoppedService();
        assertEquals(service.getComponent(), stopped == null ? null : stopped.getComponent());

        // and starts again: so do GPS and the service
        ((LibraryApplication) AppFixture.app()).setActive(true);
        AppFixture.idle();

        assertFalse(locationManager().getLocationUpdateListeners().isEmpty());
        assertEquals(service.getComponent(), shadowOf(AppFixture.app()).getNextStartedService().getComponent());
    }

    @Test
    public void gpsStopsAfterAnHourWithTheScreenOffAndResumesWithItOn() throws Exception {
        startWithGps();
        assertFalse(locationManager().getLocationUpdateListeners().isEmpty());

        AppFixture.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());

        AppFixture.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppFixture.idle();
        assertFalse(locationManager().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theDatasetChosenInSettingsIsOpened() throws Exception {
        // a second dataset, copied to the app's folder on the memory card
        final File second = new File(AppFixture.app().getExternalFilesDir(null), "LappwaldElm");
        try (Stream<Path> files = Files.walk(AppFixture.SAMPLE.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path copy = second.toPath().resolve(AppFixture.SAMPLE.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        final ActivityController<NavActivity> nav = AppFixture.startApp();
        final NavigationView drawer = nav.get().findViewById(IdRes.nav_view);
        nav.get().onNavigationItemSelected(drawer.getMenu().findItem(app.nav.R.id.settings));
        final PreferenceActivity settings = (PreferenceActivity) AppFixture.start(AppFixture.awaitStartedActivity()).get();

        final ListPreference datasets = (ListPreference) settings.findPreference(PrefKeys.getMapFileKey());
        AppFixture.clickPreference(settings, PrefKeys.getMapFileKey());
        AppFixture.idle();
        shadowOf(AppFixture.shownDialog()).clickOnItem(datasets.findIndexOfValue(second.getAbsolutePath()));
        AppFixture.idle();

        assertEquals(second.getAbsolutePath(), JNIGlue.getInstance().datasetPath());
    }
}
