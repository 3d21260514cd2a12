package de.valrovik.lib.stamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.widget.EditText;

import androidx.navigation.Navigation;

import app.nav.IdRes;
import app.nav.R;
import app.nav.StringResources;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stamps at the sample's info points: Marktplatz (acknowledge, LWMA01), Schloss (drive-by, LWSC02),
 * Elmrand (NFC, LWEL03), each in its area.
 */
@RunWith(RobolectricTestRunner.class)
public class StampingTest {
    private ActivityController<NavActivity> controller;
    private NavActivity nav;

    private void rideTo(double lat, double lon) throws Exception {
        controller = AppFixture.startApp();
        nav = controller.get();
        AppFixture.answerPermissions(nav, true);
        AppFixture.sendFix(52.14026, 10.96577);
        AppFixture.sendFix(lat, lon);
    }

    private String shownMessage() {
        return shadowOf(AppFixture.shownDialog()).getMessage().toString();
    }

    private static void press(int button) {
        AppFixture.shownDialog().getButton(button).performClick();
        AppFixture.idle();
    }

    /** Types the four characters after the prefix into the manual entry and confirms. */
    private void typeCode(String code) {
        press(DialogInterface.BUTTON_POSITIVE);
        final AlertDialog entry = AppFixture.shownDialog();
        ((EditText) entry.findViewById(IdRes.stamp_input)).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void typingTheCodeAtAnNfcInfopointRecordsItsStampAndAWrongCodeNothing() throws Exception {
        rideTo(52.12800, 10.97500);

        typeCode("XX99");
        assertEquals(nav.getString(StringResources.stampNFCTagNoSpecialPOICloseForThisNumberDescription), shownMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(JNIGlue.getInstance().isTagRecorded("LWXX99"));

        shadowOf(nav).clickMenuItem(IdRes.stamp);
        AppFixture.idle();
        typeCode("EL03");
        assertTrue(JNIGlue.getInstance().isTagRecorded("LWEL03"));
        assertEquals(nav.getString(StringResources.stampNFCTagStoredDescription), shownMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.fragment_poiinfo,
                Navigation.findNavController(nav, IdRes.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void anNfcTagWithTheCodeInItsUrlRecordsTheStamp() throws Exception {
        shadowOf(AppFixture.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        final ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(AppFixture.app()));
        nfc.setEnabled(true);
        rideTo(52.12800, 10.97500);

        // the system fills the foreground dispatch's intent with the tag's NDEF URL
        final Intent tag = new Intent(shadowOf(nfc.getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_NDEF_DISCOVERED).setData(Uri.parse("https://apps.example/stamp?id=LWEL03"));
        assertSame(nav, nfc.getEnabledActivity());
        assertTrue(nfc.getFilters()[0].match(nav.getContentResolver(), tag, false, "") >= 0);
        controller.newIntent(tag);
        AppFixture.idle();

        assertTrue(JNIGlue.getInstance().isTagRecorded("LWEL03"));
        assertEquals(nav.getString(StringResources.stampNFCTagStoredDescription), shownMessage());
    }

    @Test
    public void theNfcTagsAreCaughtAgainAfterAPauseAndARotation() throws Exception {
        shadowOf(AppFixture.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        final ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(AppFixture.app()));
        nfc.setEnabled(true);
        rideTo(52.12800, 10.97500);

        controller.pause().resume();
        assertSame(nav, nfc.getEnabledActivity());
        controller.recreate();
        AppFixture.idle();
        assertSame(controller.get(), nfc.getEnabledActivity());
    }

    @Test
    public void aNewIntentWithoutATagIsPassedOver() throws Exception {
        rideTo(52.12800, 10.97500);
        final AlertDialog prompt = AppFixture.shownDialog();

        controller.newIntent(new Intent(nav, NavActivity.class));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://apps.example/stamp?id=")));
        AppFixture.idle();

        assertSame(prompt, AppFixture.shownDialog());
    }

    @Test
    public void drivingByRecordsTheStamp() throws Exception {
        rideTo(52.13950, 10.95860);

        assertTrue(JNIGlue.getInstance().isTagRecorded("LWSC02"));
    }

    @Test
    public void acknowledgingRecordsTheStamp() throws Exception {
        rideTo(52.13880, 10.96600);

        assertEquals(nav.getString(StringResources.stampMessageCloseToInfostation), shownMessage());
        assertFalse(JNIGlue.getInstance().isTagRecorded("LWMA01"));
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(JNIGlue.getInstance().isTagRecorded("LWMA01"));
    }
}
