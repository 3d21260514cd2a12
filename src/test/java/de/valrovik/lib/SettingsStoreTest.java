package de.valrovik.lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import app.nav.IdRes;
import app.nav.StringResources;

import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.app.InstallManager;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.lib.ui.activity.SettingsActivity;
import de.valrovik.lib.ui.activity.UpdateActivity;
import de.valrovik.stubs.server.DatasetZip;
import de.valrovik.stubs.server.UpdateServer;
import de.valrovik.test.AppFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The updates against the update-server stand-in: the check, the download through
 * Android's DownloadManager (done here by the host, see {@link HostDownloadManager}) and the install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsStoreTest.HostDownloadManager.class)
public class SettingsStoreTest {

    private static final long BUILT = 1717200000000L;
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final File SAMPLE = new File("../stubs/dataset/LappwaldBikeRN");

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File served;
    private UpdateServer server;
    private String fingerprint;

    /**
     * The host's DownloadManager: the download the system does, which Robolectric only records, is
     * done by {@link #completeDownloads(int)}; queries answer with its result.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        static final Map<Long, Object[]> results = new HashMap<>();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            final MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE});
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                cursor.addRow(results.containsKey(id) ? results.get(id)
                        : new Object[] {DownloadManager.STATUS_RUNNING, 0, null, null});
            }
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostDownloadManager.results.clear();
        served = new File(temp.newFolder(), "test/" + app.getPackageName());
        served.mkdirs();
        server = new UpdateServer(served.getParentFile().getParentFile()).start();
        System.setProperty("updateBaseUrl", server.getBaseUrl());

        final PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("3082019a30820103a0030201020204")};
        fingerprint = fingerprint(info.signatures[0]);
        // the host's part: INTERNET is granted at install, the device is online over Wi-Fi
        info.requestedPermissionsFlags[Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.INTERNET)]
                |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("updateBaseUrl");
    }

    @Test
    public void checkNowAnnouncesANewerDataset() throws Exception {
        copyDataset(BUILT, app.getFilesDir());
        serveDataset(BUILT + DAY);
        AppHolders.getAppHolder().getPlotRenderer().start(app, AppHolders.getAppHolder().getPositionManager());

        // Settings, "check now": opens the update screen, which checks
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppFixture.clickPreference(settings, PrefKeys.getUpdateNotifyKey());
        final Intent check = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), check.getComponent().getClassName());
        final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, check).setup().get();

        await(() -> activity.findViewById(IdRes.installMap).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(StringResources.notifyUpdateMap), notificationText());
    }

    @Test
    public void checkNowAnnouncesNothingForTheSameDataset() throws Exception {
        copyDataset(BUILT, app.getFilesDir());
        serveDataset(BUILT);

        final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();

        await(() -> text(activity, IdRes.updateMap).contains(app.getString(StringResources.updateAvailNo)));
        assertEquals(View.GONE, activity.findViewById(IdRes.installMap).getVisibility());
        assertNull(notificationText());
    }

    @Test
    public void announcedDatasetDownloadsAndIsInstalledAtTheNextStart() throws Exception {
        DatasetZip.pack(SAMPLE, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "LappwaldBikeRN.map.zip"));
        runSetup();
        serveDataset(BUILT + DAY);

        final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(() -> activity.findViewById(IdRes.installMap).getVisibility() == View.VISIBLE);
        activity.findViewById(IdRes.installMap).performClick();
        await(() -> completeDownloads(DownloadManager.STATUS_SUCCESSFUL) > 0);
        await(() -> text(activity, IdRes.updateMap).contains(app.getString(StringResources.updateVerified)));

        Robolectric.buildActivity(NavActivity.class).setup();
        await(() -> prompts(StringResources.infoRestartForMapUpdate).size() > 0);
        AppFixture.idle();
        assertEquals(1, prompts(StringResources.infoRestartForMapUpdate).size());

        runSetup();
        final File installed = new File(AppPaths.getDataDir(app), "LappwaldBikeRN");
        assertEquals(BUILT + DAY, JNIGlue.getInstance().datasetTimesOf(installed.getAbsolutePath()).getStart());
        assertFalse(new File(app.getExternalCacheDir(), "LappwaldBikeRN.map.zip").exists());
    }

    @Test
    public void failedDatasetDownloadIsReportedOnceOnTheMapAndMayBeTriedAgain() throws Exception {
        copyDataset(BUILT, app.getFilesDir());
        serveDataset(BUILT + DAY);

        final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(() -> activity.findViewById(IdRes.installMap).getVisibility() == View.VISIBLE);
        activity.findViewById(IdRes.installMap).performClick();
        await(() -> completeDownloads(DownloadManager.STATUS_FAILED) > 0);
        final String failed = app.getString(StringResources.updateFailDownload);
        await(() -> text(activity, IdRes.updateMap).contains(failed));
        assertEquals(View.GONE, activity.findViewById(IdRes.installMap).getVisibility());

        // back on the map: one dialog reports the failure, its OK lets the update be tried again
        Robolectric.buildActivity(NavActivity.class).setup();
        await(() -> prompts(StringResources.infoDownloadFailedNetwork).size() > 0);
        AppFixture.idle();
        final List<AlertDialog> failures = prompts(StringResources.infoDownloadFailedNetwork);
        assertEquals(1, failures.size());
        failures.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !text(activity, IdRes.updateMap).contains(failed));

        final UpdateActivity again = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(() -> again.findViewById(IdRes.installMap).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newerAppWithTheAppsSignatureIsHandedToTheInstaller() throws Exception {
        server.setApkSignature(fingerprint);
        final File apk = serveApk();

        final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(() -> activity.findViewById(IdRes.installApp).getVisibility() == View.VISIBLE);
        activity.findViewById(IdRes.installApp).performClick();
        await(() -> completeDownloads(DownloadManager.STATUS_SUCCESSFUL) > 0);
        await(() -> text(activity, IdRes.updateApp).contains(app.getString(StringResources.updateVerified)));

        final NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        await(() -> shadowOf(nav).peekNextStartedActivityForResult() != null);
        AppFixture.idle();
        final List<Intent> installs = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(nav).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.intent.getAction())) {
                installs.add(next.intent);
            }
        }
        assertEquals(1, installs.size());
        final Intent install = installs.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://" + app.getString(StringResources.file_provider) + "/downloads/" + apk.getName(),
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        shadowOf(nav).receiveResult(install, Activity.RESULT_CANCELED, null);
        await(() -> !new File(app.getExternalCacheDir(), apk.getName()).exists());
    }

    @Test
    public void newerAppWithAnotherSignatureIsNotOffered() throws Exception {
        server.setApkSignature(fingerprint(new Signature("3082019a30820103a0030201020205")));
        serveApk();

        final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();

        await(() -> text(activity, IdRes.updateApp).contains(app.getString(StringResources.updateAvailNo)));
        assertEquals(View.GONE, activity.findViewById(IdRes.installApp).getVisibility());
        assertNull(notificationText());
    }

    @Test
    public void checkIsSkippedOfflineAndOnMobileDataWhenWifiOnly() throws Exception {
        copyDataset(BUILT, app.getFilesDir());
        serveDataset(BUILT + DAY);
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final SettingsStore store = AppHolders.getAppHolder().getSettingsStore();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        store.checkNow();
        await(() -> app.getString(StringResources.notifyNoNetwork).equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PrefKeys.getWlanPrefKey(), app.getString(StringResources.prefNetworkTypeWLAN)).commit();
        store.checkNow();
        await(() -> app.getString(StringResources.notifyNoNetwork).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(notificationText());
    }

    @Test
    public void scheduledCheckRunsOncePerInterval() throws Exception {
        copyDataset(BUILT, app.getFilesDir());
        serveDataset(BUILT + DAY);
        final SettingsStore store = AppHolders.getAppHolder().getSettingsStore();

        startWithInterval(store, StringResources.prefUpdateTimesNever);
        idle(1000);
        assertNull(notificationText());

        startWithInterval(store, StringResources.prefUpdateTimesDaily);
        await(() -> notificationText() != null);

        serveDataset(BUILT);
        startWithInterval(store, StringResources.prefUpdateTimesDaily);
        idle(1000);
        assertEquals(app.getString(StringResources.notifyUpdateMap), notificationText());
    }

    /**
     * Reads the interval and schedules the checks, as the app does at its start.
     */
    private void startWithInterval(SettingsStore store, int interval) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PrefKeys.getUpdateIntervalKey(), app.getString(interval)).commit();
        store.load();
        store.apply();
    }

    /**
     * Runs the setup of the app's start until it is done.
     */
    private void runSetup() throws Exception {
        final InstallManager setup = AppHolders.getLifecycleHolder().getInstallManager();
        final AtomicReference<InstallManager.InstallState> state = new AtomicReference<>();
        final InstallManager.StateListener listener = (current, error) -> state.set(current);
        setup.clear();
        setup.start();
        setup.addStateListener(listener);
        await(() -> state.get() == InstallManager.InstallState.DONE || state.get().name().startsWith("FAILED")
                || state.get() == InstallManager.InstallState.USERINTERVENTION);
        setup.removeStateListener(listener);
        assertEquals(InstallManager.InstallState.DONE, state.get());
    }

    /**
     * Does the system's part of the downloads the app asked for: fetches each into its
     * destination and reports it complete, or, when {@code status} is STATUS_FAILED, reports
     * it failed as a broken connection does.
     * @return the number of downloads done
     */
    private int completeDownloads(int status) throws IOException {
        final HostDownloadManager downloads = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        int count = 0;
        for (long id = HostDownloadManager.results.size(); downloads.getRequest(id) != null; id++) {
            Object[] result = {status, DownloadManager.ERROR_HTTP_DATA_ERROR, null, null};
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                final ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
                final HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                result = new Object[] {status, 0, request.getDestination().toString(), connection.getContentType()};
            }
            HostDownloadManager.results.put(id, result);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            count++;
        }
        return count;
    }

    /**
     * Copies the sample dataset into {@code dir}, built at {@code built}.
     */
    private File copyDataset(long built, File dir) throws IOException {
        final Path target = new File(dir, SAMPLE.getName()).toPath();
        try (Stream<Path> files = Files.walk(SAMPLE.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, target.resolve(SAMPLE.toPath().relativize(file)), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        final Path entry = target.resolve("entry.dat");
        Files.write(entry, new String(Files.readAllBytes(entry), StandardCharsets.UTF_8)
                .replace("built " + BUILT, "built " + built).getBytes(StandardCharsets.UTF_8));
        return target.toFile();
    }

    private void serveDataset(long built) throws IOException {
        DatasetZip.pack(copyDataset(built, temp.newFolder()), new File(served, "LappwaldBikeRN.map.zip"));
    }

    private File serveApk() throws IOException {
        final File apk = new File(served, "LappwaldBikeRN-2.apk");
        Files.write(apk.toPath(), "an apk".getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    /** @return the update dialogs shown so far whose message starts with {@code message} */
    private List<AlertDialog> prompts(int message) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && shadowOf((AlertDialog) dialog).getMessage().toString().startsWith(app.getString(message)))
                .map(dialog -> (AlertDialog) dialog).collect(Collectors.toList());
    }

    private String notificationText() {
        final List<Notification> notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return notifications.isEmpty() ? null : notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** @return the MD5 fingerprint of a signing certificate, as the app computes its own */
    private static String fingerprint(Signature signature) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(signature.toByteArray())) {
            hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 3000 && !met; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            met = condition.call();
        }
        assertTrue(met);
    }
}
