package de.valrovik.lib.ui;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import app.nav.IdRes;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.map.PlotRenderer;
import de.valrovik.lib.map.PlotState;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    private static boolean isAt(double latitude, double longitude, Coord position) {
        return Math.abs(latitude - position.getLatitude()) < 1e-6 && Math.abs(longitude - position.getLongitude()) < 1e-6;
    }

    /** @return the GPS position the engine was given */
    private static Coord engineGps() {
        return ReflectionHelpers.getField(Shadow.extract(JNIGlue.getInstance()), "gps");
    }

    @Test
    public void gpsFixesMoveTheMapAndTheEngineAndTheSensorsTurnIt() throws Exception {
        final SensorManager sensors = AppFixture.app().getSystemService(SensorManager.class);
        final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        final ActivityController<NavActivity> nav = AppFixture.startApp();
        AppFixture.answerPermissions(nav.get(), true);
        final PlotState frame = new PlotState();
        AppHolders.getAppHolder().getPlotRenderer().addObserver(frame::copyFrom);
        final ShadowLocationManager gps = shadowOf(AppFixture.app().getSystemService(LocationManager.class));

        gps.simulateNmeaMessage("$GNGGA,101501.00,5208.3280,N,01057.9600,E,1,08,1.2,108.0,M,46.9,M,,*4A", 0L);
        AppFixture.waitUntil("the map at the first fix", () -> isAt(52.13880, 10.96600, frame.position));
        assertTrue(isAt(52.13880, 10.96600, engineGps()));

        gps.simulateNmeaMessage("$GNGGA,101531.00,5208.3700,N,01057.5160,E,1,08,1.2,110.0,M,46.9,M,,*4A", 0L);
        AppFixture.waitUntil("the map at the second fix", () -> isAt(52.13950, 10.95860, frame.position));
        assertTrue(isAt(52.13950, 10.95860, engineGps()));

        // the device turned from north to east: a rotation of -90 degrees about the vertical axis
        final double half = Math.toRadians(-45);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)})
                .setTimestamp(1L).build());
        AppFixture.waitUntil("the map turned east", () -> Math.abs(frame.position.getHeading() - 90.0) < 0.5);
    }

    @Test
    public void theMapIsPlottedForAViewThatOnlyGetsLower() throws Exception {
        final ActivityController<NavActivity> nav = AppFixture.startApp();
        final PlotRenderer renderer = AppHolders.getAppHolder().getPlotRenderer();
        final PlotState frame = new PlotState();
        final int[] frames = {0};
        renderer.addObserver(state -> {
            frame.copyFrom(state);
            frames[0]++;
        });
        final MapView map = nav.get().findViewById(IdRes.map);

        // the soft keyboard opens: the map keeps its width and loses height
        map.layout(map.getLeft(), map.getTop(), map.getRight(), map.getBottom() - 200);
        final int shown = frames[0];
        renderer.refresh();
        AppFixture.waitUntil("a new frame", () -> frames[0] > shown);
        AppFixture.idle();

        assertEquals(map.getHeight(), frame.viewport.height());
    }

    @Test
    public void aRecreatedScreenLeavesOnlyItsOwnMapObservingTheRenderer() throws Exception {
        final ActivityController<NavActivity> nav = AppFixture.startApp();

        nav.recreate();
        AppFixture.idle();

        final List<?> observers = ReflectionHelpers.getField(AppHolders.getAppHolder().getPlotRenderer(), "observers");
        assertEquals(1, observers.stream().filter(observer -> observer instanceof MapView).count());
        assertTrue(observers.contains(nav.get().findViewById(IdRes.map)));
    }
}
