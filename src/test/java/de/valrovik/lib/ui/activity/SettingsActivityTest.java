package de.valrovik.lib.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.http.TransferStatus;
import app.nav.IdRes;
import app.nav.StringResources;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.AppPaths;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.MapFileManager;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.app.LibraryApplication;
import de.valrovik.lib.map.PlotRenderer;
import de.valrovik.lib.ui.TreeView;
import de.valrovik.lib.ui.TriState;
import de.valrovik.test.AppFixture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings from SettingsActivity, on the sample dataset opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    // POI dot colour of the engine stand-in's map, RGB 565
    private static final short POI_DOT = (short) ((110 >> 2) << 5 | (180 >> 3));

    private LibraryApplication app;
    private SharedPreferences prefs;
    private int frames;

    @Before
    public void openSampleDataset() throws Exception {
        app = (LibraryApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final Path source = new File("../stubs/dataset/LappwaldBikeRN").toPath();
        final Path target = new File(AppPaths.getDataDir(app), "LappwaldBikeRN").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        // as after the app's setup: the map renderer runs, the dataset is found and selected
        app.getPlotRenderer().start(app, app.getPositionManager());
        final MapFileManager datasets = app.getMapFileManager();
        datasets.scan();
        waitFor(() -> datasets.size() > 0);
        prefs.edit().putString(PrefKeys.getMapFileKey(), target.toString()).apply();
        assertEquals(target.toString(), JNIGlue.getInstance().datasetPath());
    }

    @Test
    public void aScanWhileTheDatasetIsOpenMarksItAsSelected() throws Exception {
        final MapFileManager datasets = app.getMapFileManager();
        final boolean[] scanned = new boolean[1];
        datasets.scan();
        datasets.addListener(() -> scanned[0] = true);
        waitFor(() -> scanned[0]);

        assertEquals(JNIGlue.getInstance().datasetPath(), datasets.getEntry(0).getFile().getPath());
        assertTrue(datasets.getEntry(0).isSelected());
    }

    @Test
    public void switchingPoisOffReachesTheEngineAndTheMap() throws Exception {
        final PlotRenderer map = app.getPlotRenderer();
        map.addObserver(state -> frames++);
        map.setPosition(new DirectedCoord(52.1388, 10.9660, 0));
        map.resize(new Rect(0, 0, 400, 400));
        assertTrue(poiDotsOnFrameAfter(0) > 0);
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        final AlertDialog dialog = open(activity, PrefKeys.getDefaultLevelKey());
        final TreeView tree = dialog.findViewById(IdRes.poiList);
        click(check(tree, "All points of interest"));   // mixed -> all on
        click(check(tree, "All points of interest"));   // -> all off
        final int shown = frames;
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(0, prefs.getInt(PrefKeys.getDefaultLevelKey(), -1));
        assertEquals(app.getString(StringResources.summaryShowPOIsOff),
                activity.findPreference(PrefKeys.getDefaultLevelKey()).getSummary());
        final boolean[] visible = engine("typeVisible");
        assertArrayEquals(new boolean[] {false, false, false, false},
                new boolean[] {visible[11], visible[12], visible[21], visible[22]});
        assertEquals(0, poiDotsOnFrameAfter(shown));
    }

    @Test
    public void hidingACategoryHidesItsTypesInTheEngine() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        final AlertDialog dialog = open(activity, PrefKeys.getDefaultLevelKey());
        final TreeView tree = dialog.findViewById(IdRes.poiList);
        expand(tree, "Leisure");
        assertEquals(View.VISIBLE, row(tree, "Sight").findViewById(IdRes.icon).getVisibility());
        click(check(tree, "Leisure"));
        assertEquals(TriState.State.Off, check(tree, "Info point").getState());
        assertEquals(TriState.State.Off, check(tree, "Sight").getState());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(0, prefs.getInt(PrefKeys.categoryKey("Freizeit"), -1));
        assertEquals(0, prefs.getInt(PrefKeys.typeKey("Infopunkt"), -1));
        assertEquals(0, prefs.getInt(PrefKeys.typeKey("Sehenswürdigkeit"), -1));
        final boolean[] visible = engine("typeVisible");
        assertArrayEquals(new boolean[] {false, false, true, false},
                new boolean[] {visible[11], visible[12], visible[21], visible[22]});
    }

    @Test
    public void aTypeSwitchedOffLeavesItsCategoryMixedAndAMixedOneTurnsWhollyOn() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        final AlertDialog dialog = open(activity, PrefKeys.getDefaultLevelKey());
        final TreeView tree = dialog.findViewById(IdRes.poiList);
        assertEquals(TriState.State.Indeterminate, check(tree, "All points of interest").getState());
        expand(tree, "Leisure");
        shadowOf(tree).performItemClick(position(tree, "Info point"));
        idle();
        assertEquals(TriState.State.Indeterminate, check(tree, "Leisure").getState());
        click(check(tree, "Infrastructure"));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(2, prefs.getInt(PrefKeys.categoryKey("Freizeit"), -1));
        assertEquals(1, prefs.getInt(PrefKeys.categoryKey("Infrastruktur"), -1));
        assertEquals(1, prefs.getInt(PrefKeys.typeKey("Parkplatz"), -1));
        final boolean[] visible = engine("typeVisible");
        assertArrayEquals(new boolean[] {false, true, true, true},
                new boolean[] {visible[11], visible[12], visible[21], visible[22]});
    }

    @Test
    public void thePoiDialogComesBackAsLeftAfterTheProcessWasKilledAndLetsNoViewBehind() {
        final ActivityController<SettingsActivity> killed = Robolectric.buildActivity(SettingsActivity.class).setup();
        AlertDialog dialog = open(killed.get(), PrefKeys.getDefaultLevelKey());
        TreeView tree = dialog.findViewById(IdRes.poiList);
        expand(tree, "Leisure");
        click(check(tree, "Leisure"));
        final Bundle saved = new Bundle();
        killed.pause().stop().saveInstanceState(saved).destroy();
        // a new process reads the saved state from its parcel
        final Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        final Bundle restored = parcel.readBundle(SettingsActivity.class.getClassLoader());

        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup(restored).get();
        dialog = (AlertDialog) ((DialogPreference) activity.findPreference(PrefKeys.getDefaultLevelKey())).getDialog();
        tree = dialog.findViewById(IdRes.poiList);
        assertEquals(TriState.State.Off, check(tree, "Sight").getState());
        final Object adapter = tree.getTreeAdapter();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(0, prefs.getInt(PrefKeys.categoryKey("Freizeit"), -1));
        assertEquals(0, prefs.getInt(PrefKeys.typeKey("Sehenswürdigkeit"), -1));
        // the closed dialog's tree is no longer held by its adapter
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "mObservable"),
                "mObservers")).size());
    }

    @Test
    public void movingTheVolumeStoresItAndPlaysThePreview() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        final AlertDialog dialog = open(activity, PrefKeys.getVolumeKey());
        final SeekBar seekBar = dialog.findViewById(IdRes.seekbar);
        assertEquals(8, seekBar.getProgress());
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(0.7f, players.get(0).getLeftVolume(), 1e-6);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(7, prefs.getInt(PrefKeys.getVolumeKey(), -1));
        assertEquals(7, app.getChime().getVolume());
        assertEquals(app.getString(StringResources.summaryNotificationVolumeHigh),
                activity.findPreference(PrefKeys.getVolumeKey()).getSummary());
    }

    @Test
    public void trackColourAndWidthAreShownAndStored() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals("Red", activity.findPreference(PrefKeys.getTrackColorKey()).getSummary());
        assertEquals("Medium", activity.findPreference(PrefKeys.getTrackWidthKey()).getSummary());
        choose(activity, PrefKeys.getTrackColorKey(), 1);
        choose(activity, PrefKeys.getTrackWidthKey(), 2);

        assertEquals("#1E50C8", prefs.getString(PrefKeys.getTrackColorKey(), null));
        assertEquals("5", prefs.getString(PrefKeys.getTrackWidthKey(), null));
        assertEquals("Blue", activity.findPreference(PrefKeys.getTrackColorKey()).getSummary());
    }

    @Test
    public void wifiOnlyMakesTheMonitorRefuseAMobileNetwork() throws Exception {
        // INTERNET is granted at install on a device
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissionsFlags[0] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        final TransferStatus network = app.getTransferStatus();
        assertTrue(network.isOnline());
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        choose(activity, PrefKeys.getWlanPrefKey(), 1);

        assertFalse(network.isOnline());
        assertFalse(network.isMobileAllowed());
        connect(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(network.isOnline());
    }

    @Test
    public void theDataUsageScreenOpensTheNetworkSettings() {
        final Intent intent = new Intent(Intent.ACTION_MANAGE_NETWORK_USAGE);
        assertEquals(SettingsActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertNotNull(activity.findPreference(PrefKeys.getWlanPrefKey()));
        assertNotNull(activity.findPreference(PrefKeys.getRoamingPrefKey()));
        assertNull(activity.findPreference(PrefKeys.getUpdateNotifyKey()));
        assertNull(activity.findPreference(PrefKeys.getDefaultLevelKey()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static AlertDialog open(SettingsActivity activity, String key) {
        AppFixture.clickPreference(activity, key);
        idle();
        return (AlertDialog) ((DialogPreference) activity.findPreference(key)).getDialog();
    }

    private static void choose(SettingsActivity activity, String key, int entry) {
        shadowOf(open(activity, key).getListView()).performItemClick(entry);
        idle();
    }

    private static int position(TreeView tree, String name) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            final TextView label = tree.getChildAt(i).findViewById(IdRes.name);
            if (name.contentEquals(label.getText())) {
                return tree.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private static View row(TreeView tree, String name) {
        return tree.getChildAt(position(tree, name) - tree.getFirstVisiblePosition());
    }

    private static TriState check(TreeView tree, String name) {
        return row(tree, name).findViewById(IdRes.check);
    }

    private static void expand(TreeView tree, String name) {
        shadowOf(tree).performItemClick(position(tree, name));
        idle();
    }

    private <T> T engine(String field) {
        return ReflectionHelpers.getField(Shadow.extract(JNIGlue.getInstance()), field);
    }

    private int poiDotsOnFrameAfter(int shown) throws InterruptedException {
        waitFor(() -> frames > shown);
        for (int seen = 0; seen != frames; ) {
            seen = frames;
            Thread.sleep(100);
            idle();
        }
        final Bitmap bitmap = app.getPlotRenderer().getBitmap();
        final ShortBuffer pixels = ShortBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(pixels);
        int count = 0;
        for (short pixel : pixels.array()) {
            if (pixel == POI_DOT) {
                count++;
            }
        }
        return count;
    }

    private void connect(int type, int subtype) {
        final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
