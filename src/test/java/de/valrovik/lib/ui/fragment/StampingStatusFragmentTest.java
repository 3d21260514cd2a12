package de.valrovik.lib.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import app.nav.IdRes;
import app.nav.R;
import app.nav.StringResources;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sample's stamp card: Marktplatz LWMA01, Schloss LWSC02, Elmrand LWEL03; redeemed at RDTI06. */
@RunWith(RobolectricTestRunner.class)
public class StampingStatusFragmentTest {

    private static void openFromDrawer(NavActivity nav, int item) {
        ((NavigationView) nav.findViewById(IdRes.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppFixture.idle();
    }

    private static String summary(NavActivity nav) {
        return ((TextView) nav.findViewById(R.id.stamp_status_summary)).getText().toString();
    }

    private static void redeem(NavActivity nav, String code) {
        nav.findViewById(R.id.redeem_stamps_button).performClick();
        AppFixture.idle();
        AppFixture.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        final AlertDialog entry = AppFixture.shownDialog();
        ((EditText) entry.findViewById(IdRes.stamp_input)).setText(code);
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
    }

    @Test
    public void countsTheMissingStampsAndRedeemsACompleteCard() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        JNIGlue.getInstance().markRecordedTag("LWMA01");
        JNIGlue.getInstance().markRecordedTag("LWSC02");

        openFromDrawer(nav, IdRes.fragment_stamps);
        assertEquals(nav.getString(StringResources.stampStatusOneMissing), summary(nav));
        assertEquals(2, ((ListView) nav.findViewById(R.id.stamp_results_list)).getAdapter().getCount());

        JNIGlue.getInstance().markRecordedTag("LWEL03");
        openFromDrawer(nav, IdRes.fragment_map);
        openFromDrawer(nav, IdRes.fragment_stamps);
        assertEquals(nav.getString(StringResources.stampStatusComplete), summary(nav));

        redeem(nav, "XX99");
        assertEquals(nav.getString(StringResources.stampStatusTVBCodeInvalidDescription),
                shadowOf(AppFixture.shownDialog()).getMessage().toString());
        AppFixture.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        redeem(nav, "TI06");
        assertTrue(JNIGlue.getInstance().isTagRecorded("RDTI06"));
        assertEquals(nav.getString(StringResources.stampStatusSubmitted), summary(nav));
        assertEquals(View.GONE, nav.findViewById(R.id.redeem_stamps_button).getVisibility());
    }
}
