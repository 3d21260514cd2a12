package de.valrovik.lib.track;

import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import app.nav.IdRes;
import app.nav.StringResources;

import de.valrovik.app.ValroVikApp;
import de.valrovik.lib.MapSettings;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.info.PoiRepository;
import de.valrovik.lib.ui.ProgressButton;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.lib.ui.fragment.TrackInfoFragmentTest;
import de.valrovik.stubs.engine.ShadowJNIGlue;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackPersistenceTest {

    /**
     * The system ends the app and its process; the user starts it again from the launcher: a new
     * engine, a new Application on the same files, the splash, then the map.
     */
    private static NavActivity newStart(ActivityController<NavActivity> last) {
        last.pause().stop().destroy();
        AppFixture.idle();
        ShadowJNIGlue.reset();
        ReflectionHelpers.setStaticField(PoiRepository.class, "instance", null);
        ((Set<?>) ReflectionHelpers.getField(MapSettings.getInstance(), "listeners")).clear();
        final Context files = AppFixture.app().getBaseContext();
        final Application app = new ValroVikApp();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, files));
        ReflectionHelpers.setField(ReflectionHelpers.getField(files, "mPackageInfo"), "mApplication", app);
        RuntimeEnvironment.application = app;
        app.onCreate();
        AppFixture.launch();
        final NavActivity nav = (NavActivity) AppFixture.start(AppFixture.awaitStartedActivity()).get();
        AppFixture.idle();
        return nav;
    }

    private static ActivityController<NavActivity> loadElmrunde() throws Exception {
        final ActivityController<NavActivity> nav = AppFixture.startApp();
        TrackInfoFragmentTest.loadTrack(nav.get(), "Elmrunde");
        return nav;
    }

    @Test
    public void aNewStartWithinThreeDaysRestoresTheTrackInTheDirectionFollowed() throws Exception {
        final ActivityController<NavActivity> first = loadElmrunde();
        first.get().findViewById(IdRes.back).performClick();
        final ProgressButton progress = first.get().findViewById(IdRes.progress);
        AppFixture.waitUntil("the progress", progress::isVisible);
        progress.getChildAt(0).performClick();

        final NavActivity nav = newStart(first);

        assertTrue(AppHolders.getAppHolder().getTrackManager().isCurrentTrack(2));
        AppFixture.waitUntil("the track on the map", TrackInfoFragmentTest::mapShowsTrack);
        assertEquals(nav.getString(StringResources.progressBackward),
                ((TextView) nav.findViewById(IdRes.progressDir)).getText().toString());
    }

    @Test
    public void aStoredTrackNoLongerInTheDatasetLeavesTheNextLoadAnOrdinaryOne() throws Exception {
        final ActivityController<NavActivity> first = AppFixture.startApp();
        AppFixture.app().getSharedPreferences("track_persistence", Context.MODE_PRIVATE).edit()
                .putLong("entry:id", 99).putString("entry:name", "Gone").putLong("entry:parent", 1)
                .putBoolean("entry:leaf", true).putLong("time", System.currentTimeMillis()).commit();
        final NavActivity nav = newStart(first);
        assertFalse(AppHolders.getAppHolder().getTrackManager().isTrackLoaded());

        TrackInfoFragmentTest.loadTrack(nav, "Elmrunde");

        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(nav.getString(StringResources.trackLength, "")));
    }

    @Test
    public void aNewStartAfterThreeDaysStartsWithoutTheTrack() throws Exception {
        final ActivityController<NavActivity> first = loadElmrunde();
        AppFixture.app().getSharedPreferences("track_persistence", Context.MODE_PRIVATE).edit()
                .putLong("time", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS)
                .commit();

        newStart(first);

        assertFalse(AppHolders.getAppHolder().getTrackManager().isTrackLoaded());
        assertFalse(TrackInfoFragmentTest.mapShowsTrack());
    }
}
