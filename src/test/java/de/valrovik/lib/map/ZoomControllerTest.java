package de.valrovik.lib.map;

import android.location.LocationManager;
import android.view.View;

import app.nav.IdRes;

import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZoomControllerTest {

    @Test
    public void theMapZoomsOutAtSpeed() throws Exception {
        final ActivityController<NavActivity> nav = AppFixture.startApp();
        AppFixture.answerPermissions(nav.get(), true);
        final PlotState frame = new PlotState();
        final PlotRenderer renderer = AppHolders.getAppHolder().getPlotRenderer();
        renderer.addObserver(frame::copyFrom);
        final ZoomModel zoom = renderer.getZoomSource();
        final int startLevel = zoom.getLevel();
        final ShadowLocationManager gps = shadowOf(AppFixture.app().getSystemService(LocationManager.class));

        // 50 km/h north, a fix each second; the auto-zoom waits a few seconds between its steps
        final int[] second = {0};
        AppFixture.waitUntil("the zoom to follow the speed", () -> {
            gps.simulateNmeaMessage(String.format(Locale.ROOT, "$GNGGA,%d.00,52%07.4f,N,01057.9462,E,1,08,1.2,110.0,M,46.9,M,,*4A",
                    100000 + second[0], 6.0 + 0.0075 * second[0]), 0L);
            second[0]++;
            return zoom.getLevel() > startLevel;
        });
        AppFixture.waitUntil("a frame at the new zoom", () -> frame.zoomIndex == zoom.getLevel());
    }

    @Test
    public void zoomingOutReachesTheCoarsestScale() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        final PlotState frame = new PlotState();
        AppHolders.getAppHolder().getPlotRenderer().addObserver(frame::copyFrom);
        final View zoomOut = nav.findViewById(IdRes.zoomOut);

        while (zoomOut.isEnabled()) {
            zoomOut.performClick();
            AppFixture.idle();
        }

        assertEquals(8, AppHolders.getAppHolder().getPlotRenderer().getZoomSource().getLevel());
        AppFixture.waitUntil("a frame at 1:50000", () -> frame.zoomIndex == 8);
    }
}
