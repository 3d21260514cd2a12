package de.valrovik.lib.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spanned;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import app.nav.IdRes;

import de.valrovik.lib.app.AppComponent;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.info.ActionSpan;
import de.valrovik.lib.ui.TreeView;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    private static final String MAP_TEXT = "The map shows the Lappwald with its cycling routes and points of interest."
            + " It works offline; your position comes from GPS.";
    private static final String TRACKS_TEXT = "Tracks are cycling routes to follow on the map. Load a track from"
            + " Tracks in the menu. The button at the top of the map shows how far you have come and in which"
            + " direction you ride.";

    @Test
    public void helpOpensFromTheDrawerWithItsChaptersWhichExpandWithoutSwitchedOffSections() throws Exception {
        final TreeView tree = openHelp();
        assertEquals(Arrays.asList("The map", "Tracks", "Info points", "Stamps", "Tourist information", "Settings",
                "Contact"), rows(tree));

        click(tree, 0);
        click(tree, 4);
        // TRACKSEARCH is off in this variant (AppModule.isFirstStart): "Searching" has no "Track courses"
        assertEquals(Arrays.asList("The map", MAP_TEXT, "Moving the map", "Home position", "Searching",
                "Tap Find to look for places, names or categories near the middle of the map."
                        + " A long press on the map lists everything nearby.",
                "The Lappwald", "Tracks"), rows(tree).subList(0, 8));

        click(tree, 12);
        final TextView contact = tree.getAdapter().getView(13, null, tree).findViewById(IdRes.text);
        final ActionSpan[] links = ((Spanned) contact.getText()).getSpans(0, contact.length(), ActionSpan.class);
        assertEquals(Uri.parse("mailto:info@lappwald.example"), links[0].getUri());
    }

    @Test
    public void switchedOffFeaturesHideTheirChaptersSectionsAndSubsections() throws Exception {
        final AppComponent component = AppHolders.getInjector();
        AppHolders.setInjector((AppComponent) Proxy.newProxyInstance(AppComponent.class.getClassLoader(),
                new Class<?>[] {AppComponent.class}, (proxy, method, args) -> {
                    final Object result = method.invoke(component, args);
                    if (args != null && args[0] instanceof HelpFragment) {
                        final HelpFragment help = (HelpFragment) args[0];
                        help.infoPointsEnabled = help.touristInfoEnabled = help.stampStatusEnabled = false;
                        help.elevationEnabled = help.homePosEnabled = help.trackSearchEnabled = false;
                    }
                    return result;
                }));
        final TreeView tree = openHelp();
        assertEquals(Arrays.asList("The map", "Tracks", "Settings", "Contact"), rows(tree));

        click(tree, 1);
        click(tree, 0);
        // "Tracks" keeps its own text though its first section (ELEVATION) and the chapter after it are hidden
        assertEquals(Arrays.asList("The map", MAP_TEXT, "Moving the map", "Searching", "The Lappwald", "Tracks",
                TRACKS_TEXT, "Settings", "Contact"), rows(tree));
    }

    @Test
    public void theHelpComesBackFromItsStateKeptAsAParcel() throws Exception {
        final TreeView tree = openHelp();
        final List<String> chapters = rows(tree);
        final NavActivity nav = (NavActivity) tree.getContext();
        final Fragment help = TrackBrowseFragmentTest.shownFragment(nav);
        final Bundle saved = new Bundle();
        help.onSaveInstanceState(saved);

        // the system keeps the state of a fragment in the background as a parcel only
        final Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        restored.setClassLoader(HelpFragment.class.getClassLoader());
        parcel.recycle();
        help.onViewCreated(help.requireView(), restored);

        assertEquals(chapters, rows(nav.findViewById(IdRes.helpContent)));
    }

    private static TreeView openHelp() throws Exception {
        final NavActivity nav = AppFixture.startApp().get();
        final NavigationView drawer = nav.findViewById(IdRes.nav_view);
        drawer.getMenu().performIdentifierAction(IdRes.fragment_help, 0);
        AppFixture.idle();
        return nav.findViewById(IdRes.helpContent);
    }

    private static void click(TreeView tree, int position) {
        tree.performItemClick(tree.getChildAt(position), position, tree.getItemIdAtPosition(position));
        AppFixture.idle();
    }

    /** @return the texts of the rows the tree shows */
    private static List<String> rows(TreeView tree) {
        final ListAdapter adapter = tree.getAdapter();
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, tree);
            texts.add(((TextView) row.findViewById(IdRes.text)).getText().toString());
        }
        return texts;
    }
}
