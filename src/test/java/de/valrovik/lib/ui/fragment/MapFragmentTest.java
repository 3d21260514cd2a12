package de.valrovik.lib.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import app.nav.AppNavDirections;
import app.nav.IdRes;
import app.nav.StringResources;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.map.MapScale;
import de.valrovik.lib.map.PlotState;
import de.valrovik.lib.map.ZoomModel;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /** The last frame the map was given. */
    private final PlotState frame = new PlotState();
    private ActivityController<NavActivity> nav;

    private AppComponents startMap() throws Exception {
        nav = AppFixture.startApp();
        final AppComponents app = AppHolders.getAppHolder();
        app.getPlotRenderer().addObserver(frame::copyFrom);
        return app;
    }

    private <T extends View> T view(int id) {
        return nav.get().findViewById(id);
    }

    private static Bitmap draw(View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** @return the colour as the RGB_565 frame shows it */
    private static int rgb565(int red, int green, int blue) {
        final Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        pixel.setPixel(0, 0, Color.rgb(red, green, blue));
        return pixel.getPixel(0, 0);
    }

    /** @return the colour of the own position: the stand-in draws it as a blue dot */
    private static int ownPosition() {
        return rgb565(20, 90, 255);
    }

    private static int centre(View map) {
        return draw(map).getPixel(map.getWidth() / 2, map.getHeight() / 2);
    }

    private static void awaitOwnPositionInCentre(View map) {
        AppFixture.waitUntil("the own position in the centre", () -> centre(map) == ownPosition());
    }

    private boolean isCentredOn(Coord position) {
        return Math.abs(position.getLatitude() - frame.position.getLatitude()) < 1e-6
                && Math.abs(position.getLongitude() - frame.position.getLongitude()) < 1e-6;
    }

    /** Waits for the frame the map asked for (the engine plots on its own thread). */
    private void awaitCentredOn(Coord position) {
        AppFixture.waitUntil("the map centred on " + position, () -> isCentredOn(position));
    }

    /** Opens the page of a POI found by the engine, as a search result does. */
    private Poi openPoiPage(String property) {
        final Poi poi = new Poi(JNIGlue.getInstance().findByProperty(new Coord(52.14, 10.96), property)[0]);
        Navigation.findNavController(nav.get(), IdRes.nav_host_fragment).navigate(AppNavDirections.actionPoiinfo(poi));
        AppFixture.idle();
        return poi;
    }

    @Test
    public void mapShowsThePlottedFrameAndTheZoomButtonsZoom() throws Exception {
        final ZoomModel zoom = startMap().getPlotRenderer().getZoomSource();
        awaitOwnPositionInCentre(view(IdRes.map));

        final int level = zoom.getLevel();
        final Bitmap scale = draw(view(IdRes.scale));
        view(IdRes.zoomOut).performClick();
        AppFixture.idle();

        assertEquals(level + 1, zoom.getLevel());
        AppFixture.waitUntil("a frame at the new zoom", () -> frame.zoomIndex == level + 1);
        assertFalse(scale.sameAs(draw(view(IdRes.scale))));

        // zoom in as far as the button allows: to the most detailed scale
        final View zoomIn = view(IdRes.zoomIn);
        for (int i = 0; i < MapScale.maxIndex() && zoomIn.isEnabled(); i++) {
            zoomIn.performClick();
        }
        assertFalse(zoomIn.isEnabled());
        assertEquals(MapScale.minIndex(), zoom.getLevel());
    }

    @Test
    public void homeSetOnAPoiPageIsWhereJumpHomeGoes() throws Exception {
        startMap();
        final Menu menu = ((Toolbar) view(IdRes.toolbar)).getMenu();
        assertFalse(menu.findItem(IdRes.jumpHome).isVisible());
        final Poi poi = openPoiPage("tourist_info");

        shadowOf(nav.get()).clickMenuItem(IdRes.actionSetHomePos);
        AppFixture.idle();
        assertTrue(menu.findItem(IdRes.jumpHome).isVisible());
        shadowOf(nav.get()).clickMenuItem(IdRes.jumpHome);

        awaitCentredOn(poi.getPos());
    }

    @Test
    public void showInMapCentresTheMapOnThePoi() throws Exception {
        startMap();
        final Poi poi = openPoiPage("info_point");

        shadowOf(nav.get()).clickMenuItem(IdRes.actionShowInMap);

        awaitCentredOn(poi.getPos());
    }

    @Test
    public void panningLeavesTheOwnPositionAndBackReturnsToIt() throws Exception {
        startMap();
        final View map = view(IdRes.map);
        final View back = view(IdRes.back);
        awaitOwnPositionInCentre(map);
        final float x = map.getWidth() / 2f;
        final float y = map.getHeight() / 2f;
        final long t = SystemClock.uptimeMillis();
        // a slow drag, held still before lifting the finger: no fling
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 60, y + 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + 120, y + 80, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + 120, y + 80, 0));
        AppFixture.idle();

        assertEquals(View.VISIBLE, back.getVisibility());
        assertNotEquals(ownPosition(), centre(map));

        back.performClick();
        AppFixture.idle();

        assertEquals(View.INVISIBLE, back.getVisibility());
        awaitOwnPositionInCentre(map);
    }

    @Test
    public void withoutDatasetTheMapSaysNoneIsInstalled() {
        Robolectric.buildActivity(NavActivity.class).setup();
        AppFixture.idle();

        assertEquals(AppFixture.app().getString(StringResources.valueDatasets_none), ShadowToast.getTextOfLatestToast());
    }
}
