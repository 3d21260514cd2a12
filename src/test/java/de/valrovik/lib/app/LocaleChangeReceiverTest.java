package de.valrovik.lib.app;

import android.content.Intent;

import de.valrovik.lib.JNIGlue;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangeReceiverTest {

    @Test
    public void aLocaleChangeReopensTheDatasetInTheNewLocale() throws Exception {
        AppFixture.startApp();
        final String path = JNIGlue.getInstance().datasetPath();
        assertEquals("Historic market square with half-timbered houses", JNIGlue.getInstance().poiShortDescription(101));

        RuntimeEnvironment.setQualifiers("de");
        AppFixture.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppFixture.idle();

        assertEquals(path, JNIGlue.getInstance().datasetPath());
        assertEquals("Historischer Marktplatz mit Fachwerkhäusern", JNIGlue.getInstance().poiShortDescription(101));
    }
}
