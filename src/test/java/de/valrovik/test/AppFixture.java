package de.valrovik.test;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.exec.CachedThreadExecutor;
import app.exec.FixedThreadExecutor;
import app.nav.IdRes;

import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.activity.IntroActivity;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.stubs.server.DatasetZip;
import de.valrovik.stubs.server.UpdateServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a user does: the launcher intent, the splash installing the
 * sample dataset from the update-server stand-in, the intro, the map. Waits are bounded.
 */
public final class AppFixture {
    /** The sample dataset of the engine stand-in. */
    public static final File SAMPLE = new File("../stubs/dataset/LappwaldBikeRN");
    private static final long TIMEOUT_MS = 120_000;
    /** The manifest's permissions of protection level normal, granted at install. */
    private static final List<String> INSTALL_TIME = Arrays.asList(Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.NFC);
    private static UpdateServer server;
    private static File serverRoot;
    private static ShadowActivity.PermissionsRequest answered;
    private static int fixes;

    private AppFixture() {
    }

    /**
     * Starts the update-server stand-in (once per test JVM) serving the sample dataset for the
     * app's current locale, and points the app's update URL (system property updateBaseUrl) at it.
     */
    public static UpdateServer server() throws IOException {
        if (server == null) {
            serverRoot = Files.createTempDirectory("updateserver").toFile();
            server = new UpdateServer(serverRoot).start();
        }
        final String locale = FormatUtils.getLocale(app().getResources()).toString();
        final File zip = new File(serverRoot, "test/" + locale + "/LappwaldBikeRN.map.zip");
        if (!zip.exists()) {
            DatasetZip.pack(SAMPLE, zip);
        }
        System.setProperty("updateBaseUrl", server.getBaseUrl());
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** @return the manifest's launcher intent, as the home screen sends it */
    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Launches the app from its launcher intent, installed as on a device (its install-time
     * permissions granted), and returns the started launcher activity.
     */
    public static ActivityController<? extends Activity> launch() {
        final PackageInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (INSTALL_TIME.contains(info.requestedPermissions[i])) {
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
        return start(launcherIntent());
    }

    /** Puts the device online on Wi-Fi, or offline, and tells the app as the system does. */
    public static void setOnline(boolean online) {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED)
                : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Creates, starts and resumes the activity the intent names, as the system does (one that
     * finishes in onCreate is destroyed instead).
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            final Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            return controller.get().isFinishing() ? controller.destroy() : controller.start().postCreate(null).resume().visible();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the activity's last permission request as the user does, allowing or denying it.
     *
     * @return whether there was a request
     */
    public static boolean answerPermissions(Activity activity, boolean allow) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        if (allow) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        final int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // the system's answer, which also ends the request: a later one is shown, not cancelled
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
        return true;
    }

    /**
     * Sends a GPS fix at the position as the receiver does, one NMEA GGA sentence (a new second
     * each call), and runs the app until it is idle.
     */
    public static void sendFix(double lat, double lon) {
        final String body = String.format(Locale.ROOT, "GNGGA,1015%02d.00,%02d%07.4f,N,%03d%07.4f,E,1,08,1.0,110.0,M,46.9,M,,",
                fixes++ % 59 + 1, (int) lat, (lat - (int) lat) * 60, (int) lon, (lon - (int) lon) * 60);
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        shadowOf(app().getSystemService(LocationManager.class))
                .simulateNmeaMessage(String.format(Locale.ROOT, "$%s*%02X", body, sum), 0L);
        idle();
    }

    /**
     * Runs the main looper and waits until the app starts one of its own activities (system
     * screens it starts meanwhile, like the permission request, are passed over).
     *
     * @return the intent of the started activity
     */
    public static Intent awaitStartedActivity() {
        final Intent[] next = new Intent[1];
        waitUntil("an activity to start", () -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }

    private static Intent nextStartedActivity() {
        for (Intent next = shadowOf(app()).getNextStartedActivity(); next != null;
             next = shadowOf(app()).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * The first start as a user makes it: launch, allow the storage permission, the splash
     * installs the sample dataset from the server stand-in, "next" through the intro.
     *
     * @return the started NavActivity, the map showing
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<NavActivity> startApp() throws IOException {
        server();
        setOnline(true);
        final ActivityController<? extends Activity> splash = launch();
        answerPermissions(splash.get(), true);
        final Intent[] first = new Intent[1];
        waitUntil("the splash to end", () -> {
            if (shownDialog() != null) {
                throw new AssertionError("the splash shows " + shadowOf(shownDialog()).getMessage());
            }
            return (first[0] = nextStartedActivity()) != null;
        });
        ActivityController<? extends Activity> next = start(first[0]);
        end(splash);
        if (next.get() instanceof IntroActivity) {
            final Button button = next.get().findViewById(IdRes.button);
            final Intent[] started = new Intent[1];
            waitUntil("the intro to end", () -> {
                button.performClick();
                return (started[0] = nextStartedActivity()) != null;
            });
            final ActivityController<? extends Activity> intro = next;
            next = start(started[0]);
            end(intro);
        }
        idle();
        waitUntil("the map's first frame", () -> AppHolders.getAppHolder().getPlotRenderer().getBitmap() != null);
        return (ActivityController<NavActivity>) next;
    }

    /**
     * Draws a frame of the activity's window, as the display does; view animations that advance
     * while drawing (the drawer's slide, for one) need frames.
     *
     * @return the frame
     */
    public static Bitmap draw(Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        final Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame));
        return frame;
    }

    /** Stops and destroys the activity if it has finished, as the system does once the next one shows. */
    private static void end(ActivityController<? extends Activity> activity) {
        if (activity.get().isFinishing()) {
            activity.pause().stop().destroy();
        }
    }

    /** Taps the text view at the character offset, as a finger does. */
    public static void tapText(TextView view, int offset) {
        final Layout layout = view.getLayout();
        final int line = layout.getLineForOffset(offset);
        final float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        final float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the row of the preference with the key in the activity's list, as the user does. */
    public static void clickPreference(PreferenceActivity activity, String key) {
        final ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == activity.findPreference(key)) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /** @return the dialog (android.app.AlertDialog) showing last, or null */
    public static AlertDialog shownDialog() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the main looper until the app's background threads and the looper are idle. */
    public static void idle() {
        // a task just handed to a waiting pool thread is for a moment neither queued nor active: quiet 3 turns running
        final int[] quietTurns = {0};
        waitUntil("the app to be idle", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            final boolean quiet = isQuiet(AsyncTask.THREAD_POOL_EXECUTOR) && isQuiet(pool(FixedThreadExecutor.getInstance()))
                    && isQuiet(pool(CachedThreadExecutor.getInstance()))
                    && shadowOf(android.os.Looper.getMainLooper()).isIdle();
            quietTurns[0] = quiet ? quietTurns[0] + 1 : 0;
            return quietTurns[0] >= 3;
        });
    }

    /**
     * Runs the main looper (its clock advancing by 100 ms a turn) until the condition holds;
     * fails after two minutes.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Object pool(Object executor) {
        return ReflectionHelpers.getField(executor, "pool");
    }

    private static boolean isQuiet(Object executor) {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }
}
