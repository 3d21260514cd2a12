/*
 * Declares one inject method per receiving type, each taking an already-created instance instead
 * of returning one. A single implementation can thus serve activities, fragments and non-UI
 * helpers such as the search and position managers.
 */
package de.valrovik.lib.app;

import de.valrovik.lib.PositionManager;
import de.valrovik.lib.search.SearchManager;
import de.valrovik.lib.ui.activity.IntroActivity;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.lib.ui.activity.SettingsActivity;
import de.valrovik.lib.ui.activity.SplashActivity;
import de.valrovik.lib.ui.fragment.HelpFragment;
import de.valrovik.lib.ui.fragment.InfoFragment;
import de.valrovik.lib.ui.fragment.MapFragment;
import de.valrovik.lib.ui.fragment.POIInfoFragment;
import de.valrovik.lib.ui.fragment.SearchResultFragment;
import de.valrovik.lib.version.BuildVersionHolder;

public interface AppComponent {
	void injectMapFragment(MapFragment mapFragment);
	/**
	 * The settings sub-fragments are nested classes of SettingsActivity, so each has its own entry
	 * separate from injectSettingsActivity.
	 */
	void injectTrackPreferenceFragment(SettingsActivity.TrackPreferenceFragment settingsFragment);
	void injectIntroActivity(IntroActivity introActivity);
	void injectBuildVersionHolder(BuildVersionHolder buildVersionHolder);
	void injectPOIInfoFragment(POIInfoFragment poiInfoFragment);
	void injectUpdatePreferenceFragment(SettingsActivity.UpdatePreferenceFragment updatePreferenceFragment);
	/**
	 * Plain helper classes are listed alongside the UI types, so their instances are handed in the
	 * same way.
	 */
	void injectSearchManager(SearchManager searchManager);
	void injectHelpFragment(HelpFragment helpFragment);
	void injectSplashActivity(SplashActivity activity);
	void injectSearchResultFragment(SearchResultFragment searchResultFragment);
	void injectPositionManager(PositionManager positionManager);
	void injectSettingsActivity(SettingsActivity settingsActivity);
	void injectNavActivity(NavActivity navActivity);
	void injectInfoFragment(InfoFragment informationFragment);
}
