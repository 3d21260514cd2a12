package de.valrovik.lib.ui.fragment;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import app.nav.IdRes;

import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.lib.version.LicenceInfo;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    @Test
    public void infoShowsTheEngineVersionTheInstalledDatasetAndTheLicences() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        final NavigationView drawer = nav.findViewById(IdRes.nav_view);
        drawer.getMenu().performIdentifierAction(IdRes.fragment_info, 0);
        AppFixture.idle();

        final ListView list = nav.findViewById(IdRes.list);
        final List<View> rows = new ArrayList<>();
        final List<String> components = new ArrayList<>();
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
            components.add(text(rows.get(i), IdRes.valueComponent));
        }
        // the engine stand-in's build and the sample dataset's header (stubs/dataset/LappwaldBikeRN/entry.dat)
        assertEquals("1.0.0", text(rows.get(1), IdRes.valueVersion));
        assertEquals("main", text(rows.get(1), IdRes.valueBranch));
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG,
                FormatUtils.getLocale(nav.getResources()));
        final View dataset = rows.get(4);
        assertEquals("LappwaldBikeRN", text(dataset, IdRes.valueDatasetPath));
        assertEquals(df.format(new Date(1717200000000L)), text(dataset, IdRes.valueDatasetBuilt));
        assertEquals("2024.06", text(dataset, IdRes.valueDatasetVersion));
        assertEquals("© OpenStreetMap contributors, ODbL",
                text(rows.get(components.indexOf("Map")), IdRes.valueCopyright));
        for (LicenceInfo licence : JNIGlue.getInstance().licenceInfos()) {
            final int row = components.indexOf(licence.getProjectName() + " " + licence.getProjectUrl());
            assertTrue(text(rows.get(row), IdRes.valueCopyright).contains(licence.getLicenceName(0)));
        }
    }

    private static String text(View row, int id) {
        final TextView view = row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
