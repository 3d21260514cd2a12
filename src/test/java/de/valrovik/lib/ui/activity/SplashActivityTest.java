package de.valrovik.lib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListAdapter;

import androidx.navigation.fragment.NavHostFragment;

import app.nav.IdRes;
import app.nav.StringResources;
import app.update.entry.Payload;

import de.valrovik.lib.AppPaths;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.stubs.server.DatasetZip;
import de.valrovik.stubs.server.UpdateServer;
import de.valrovik.test.AppFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstStartInstallsTheDatasetFromTheServerAndShowsTheMap() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();

        final File installed = new File(AppPaths.getDataDir(nav), "LappwaldBikeRN");
        assertEquals(installed.getAbsolutePath(), JNIGlue.getInstance().datasetPath());
        final NavHostFragment host = (NavHostFragment) nav.getSupportFragmentManager()
                .findFragmentById(IdRes.nav_host_fragment);
        assertEquals(IdRes.fragment_map, host.getNavController().getCurrentDestination().getId());
        assertNotNull(nav.findViewById(IdRes.map));
    }

    @Test
    public void offlineWithoutDatasetTheSetupFails() {
        AppFixture.setOnline(false);

        assertSetupFailed(StringResources.failureNoNetwork);
    }

    @Test
    public void withTheServerStoppedTheSetupFails() throws Exception {
        final UpdateServer server = new UpdateServer(folder.getRoot()).start();
        server.stop();
        System.setProperty("updateBaseUrl", server.getBaseUrl());
        AppFixture.setOnline(true);

        assertSetupFailed(StringResources.failureFileNotFound);
    }

    @Test
    public void aFailedInstallStillShowsAsFailedWhenTheUserComesBack() throws Exception {
        // the server's dataset zip breaks off in the middle
        final File zip = DatasetZip.pack(AppFixture.SAMPLE, folder.newFile("whole.zip"));
        final File served = new File(folder.getRoot(), "test/" + FormatUtils.getLocale(AppFixture.app().getResources())
                + "/LappwaldBikeRN.map.zip");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), (int) zip.length() / 2));
        final UpdateServer server = new UpdateServer(folder.getRoot()).start();
        System.setProperty("updateBaseUrl", server.getBaseUrl());
        AppFixture.setOnline(true);
        final ActivityController<? extends Activity> splash = AppFixture.launch();
        AppFixture.answerPermissions(splash.get(), true);

        // the user leaves while the map installs and comes back once the setup has ended
        splash.pause().stop();
        AppFixture.waitUntil("the setup to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().endsWith("SetupThread")));
        splash.start().resume();

        AppFixture.waitUntil("the splash to end", () -> AppFixture.shownDialog() != null || splash.get().isFinishing());
        final AlertDialog failure = AppFixture.shownDialog();
        assertNotNull("the failure shows", failure);
        assertEquals(splash.get().getString(StringResources.failureIOException), shadowOf(failure).getMessage());
        server.stop();
    }

    @Test
    public void withSeveralSourcesTheUserChoosesOne() throws Exception {
        AppFixture.server();
        AppFixture.setOnline(true);
        final File download = DatasetZip.pack(AppFixture.SAMPLE, new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LappwaldBikeRN.map.zip"));
        AppFixture.answerPermissions(AppFixture.launch().get(), true);

        AppFixture.waitUntil("the choice", () -> AppFixture.shownDialog() != null);
        final AlertDialog choice = AppFixture.shownDialog();
        final ListAdapter sources = choice.getListView().getAdapter();
        assertEquals(2, sources.getCount());
        assertEquals(Payload.Origin.Network, ((Payload) sources.getItem(0)).getOrigin());
        assertEquals(download.getAbsolutePath(), ((Payload) sources.getItem(1)).getPath());
        shadowOf(choice).clickOnItem(1);

        assertEquals(IntroActivity.class.getName(), AppFixture.awaitStartedActivity().getComponent().getClassName());
        assertTrue(new File(AppPaths.getDataDir(AppFixture.app()), "LappwaldBikeRN/entry.dat").isFile());
    }

    @Test
    public void withTheStoragePermissionDeniedTheSetupGoesOn() throws Exception {
        AppFixture.server();
        AppFixture.setOnline(true);

        AppFixture.answerPermissions(AppFixture.launch().get(), false);

        assertEquals(IntroActivity.class.getName(), AppFixture.awaitStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotatedWhileAskingForTheStoragePermissionTheSetupGoesOn() throws Exception {
        AppFixture.server();
        AppFixture.setOnline(true);
        final ActivityController<? extends Activity> splash = AppFixture.launch();

        splash.recreate();
        AppFixture.answerPermissions(splash.get(), true);

        assertEquals(IntroActivity.class.getName(), AppFixture.awaitStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotatedDuringTheSetupItStillReportsAFailure() {
        AppFixture.setOnline(false);
        final ActivityController<? extends Activity> splash = AppFixture.launch();
        AppFixture.answerPermissions(splash.get(), true);
        splash.recreate();

        AppFixture.waitUntil("the setup's end", () -> AppFixture.shownDialog() != null || splash.get().isFinishing());
        assertFalse(splash.get().isFinishing());
        assertEquals(splash.get().getString(StringResources.failureNoNetwork), shadowOf(AppFixture.shownDialog()).getMessage());
    }

    private static void assertSetupFailed(int message) {
        final Activity splash = AppFixture.launch().get();
        AppFixture.answerPermissions(splash, true);

        AppFixture.waitUntil("the failure", () -> AppFixture.shownDialog() != null);
        assertEquals(splash.getString(StringResources.titleSetupFailed), shadowOf(AppFixture.shownDialog()).getTitle());
        assertEquals(splash.getString(message), shadowOf(AppFixture.shownDialog()).getMessage());
    }
}
