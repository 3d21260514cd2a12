package de.valrovik.lib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.navigation.Navigation;

import app.nav.IdRes;
import app.nav.StringResources;

import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The sample's info point without a stamp: Paläon, its area 50 m around it. */
@RunWith(RobolectricTestRunner.class)
public class InfopointPromptTest {

    private static NavActivity startRiding() throws Exception {
        return startRiding(AppFixture.startApp());
    }

    private static NavActivity startRiding(ActivityController<NavActivity> controller) {
        final NavActivity nav = controller.get();
        AppFixture.answerPermissions(nav, true);
        AppFixture.sendFix(52.14026, 10.96577);
        return nav;
    }

    private static AlertDialog prompt(NavActivity nav) {
        final AlertDialog dialog = AppFixture.shownDialog();
        assertEquals(nav.getString(StringResources.askMoreInfo), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void enteringAnInfopointsAreaAsksAndYesOpensTheInfopoints() throws Exception {
        final NavActivity nav = startRiding();

        AppFixture.sendFix(52.12530, 10.99090);
        prompt(nav).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.idle();

        assertEquals(IdRes.fragment_infopoints,
                Navigation.findNavController(nav, IdRes.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void asksOnEnteringNotWhileInsideAndAgainAfterLeaving() throws Exception {
        final NavActivity nav = startRiding();

        AppFixture.sendFix(52.12530, 10.99090);
        final AlertDialog first = prompt(nav);
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFixture.sendFix(52.12540, 10.99100);
        assertNull(AppFixture.shownDialog());

        AppFixture.sendFix(52.12400, 10.99090);
        AppFixture.sendFix(52.12530, 10.99090);
        assertNotSame(first, prompt(nav));
    }

    @Test
    public void turningTheDeviceClosesThePrompt() throws Exception {
        final ActivityController<NavActivity> controller = AppFixture.startApp();
        final NavActivity nav = startRiding(controller);
        AppFixture.sendFix(52.12530, 10.99090);
        prompt(nav);

        controller.recreate();
        AppFixture.idle();

        assertNull(AppFixture.shownDialog());
    }
}
