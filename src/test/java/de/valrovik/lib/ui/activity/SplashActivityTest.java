package de.valrovik.lib.ui.activity;

import androidx.navigation.fragment.NavHostFragment;

import app.nav.IdRes;

import de.valrovik.lib.AppPaths;
import de.valrovik.lib.JNIGlue;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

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
}
