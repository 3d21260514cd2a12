package de.valrovik.lib.ui.activity;

import android.app.Activity;
import android.view.LayoutInflater;

import app.nav.IdRes;

import de.valrovik.app.intro.IntroPageFragment;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void theIntroShowsOnTheFirstStartOnly() throws Exception {
        AppFixture.server();
        AppFixture.setOnline(true);
        AppFixture.answerPermissions(AppFixture.launch().get(), true);
        final Activity intro = AppFixture.start(AppFixture.awaitStartedActivity()).get();
        assertTrue(intro instanceof IntroActivity);

        intro.findViewById(IdRes.button).performClick();
        assertEquals(NavActivity.class.getName(), AppFixture.awaitStartedActivity().getComponent().getClassName());

        AppFixture.launch();
        assertEquals(NavActivity.class.getName(), AppFixture.awaitStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anIntroPageBeyondTheSlidesHasNoView() {
        assertNull(new IntroPageFragment(1).onCreateView(LayoutInflater.from(AppFixture.app()), null, null));
    }
}
