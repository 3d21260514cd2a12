/*
 * Wires the app's dependency graph by hand. It turns an AppModule into one factory per module
 * method, then builds one members injector per library screen or helper from those factories. Each
 * inject method only forwards its target to the matching injector, so what a target receives is
 * settled in initialize. The Builder must get a module before build(), and initialize must create
 * the providers before the injectors that take them. Several providers are shared; the debug flag,
 * for example, reaches the map, navigation, search result and help injectors.
 */
package de.valrovik.app.di;

import dagger.MembersInjector;
import app.di.DoubleCheck;
import app.di.Preconditions;
import de.valrovik.domain.entity.pos.LabeledCoord;
import de.valrovik.lib.AppInfo;
import de.valrovik.lib.PositionManager;
import de.valrovik.lib.PositionManagerInjector;
import de.valrovik.lib.search.SearchManager;
import de.valrovik.lib.search.SearchManagerMembersInjector;
import de.valrovik.lib.ui.PageProvider;
import de.valrovik.lib.ui.activity.IntroActivity;
import de.valrovik.lib.ui.activity.IntroActivityInjector;
import de.valrovik.lib.ui.activity.NavActivity;
import de.valrovik.lib.ui.activity.NavActivityInjector;
import de.valrovik.lib.ui.activity.SettingsActivity;
import de.valrovik.lib.ui.activity.SettingsActivityInjector;
import de.valrovik.lib.ui.activity.SplashActivity;
import de.valrovik.lib.ui.activity.SplashActivityInjector;
import de.valrovik.lib.ui.activity.TrackPreferenceFragmentInjector;
import de.valrovik.lib.ui.activity.UpdatePreferenceFragmentInjector;
import de.valrovik.lib.ui.fragment.HelpFragment;
import de.valrovik.lib.ui.fragment.HelpFragmentMembersInjector;
import de.valrovik.lib.ui.fragment.InfoFragment;
import de.valrovik.lib.ui.fragment.InfoFragmentMembersInjector;
import de.valrovik.lib.ui.fragment.MapFragment;
import de.valrovik.lib.ui.fragment.MapFragmentMembersInjector;
import de.valrovik.lib.ui.fragment.POIInfoFragment;
import de.valrovik.lib.ui.fragment.POIInfoFragmentMembersInjector;
import de.valrovik.lib.ui.fragment.SearchResultFragment;
import de.valrovik.lib.ui.fragment.SearchResultFragmentMembersInjector;
import de.valrovik.lib.version.BuildVersionHolder;
import de.valrovik.lib.version.BuildVersionMembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class DaggerAppComponent implements AppComponent {
  /**
   * Provider fields are set once in initialize. All but two are bare factories that call the
   * module again on each get().
   */
  private Provider<String> appNameProvider;

  private Provider<AppInfo> appInfoProvider;

  private Provider<PageProvider> pageProviderProvider;

  private Provider<Boolean> isTrackingProvider;

  private Provider<Boolean> isFirstStartProvider;

  private Provider<Boolean> isDebugProvider;

  private Provider<Boolean> isNavigationEnabledProvider;

  private Provider<Boolean> isOfflineProvider;

  private Provider<Boolean> isLocationEnabledProvider;

  private Provider<Boolean> isDarkModeProvider;

  private Provider<Boolean> isMapLoadedProvider;

  private Provider<LabeledCoord> startPositionProvider;

  private Provider<Boolean> isPremiumProvider;

  /**
   * One injector per target type, each built from the provider fields above.
   */
  private MembersInjector<MapFragment> mapFragmentInjector;

  private MembersInjector<IntroActivity> introActivityInjector;

  private MembersInjector<NavActivity> navActivityInjector;

  private MembersInjector<POIInfoFragment> poiInfoFragmentInjector;

  private MembersInjector<PositionManager> positionManagerInjector;

  private MembersInjector<InfoFragment> infoFragmentInjector;

  private MembersInjector<SearchManager> searchManagerInjector;

  private MembersInjector<SearchResultFragment> searchResultFragmentInjector;

  private MembersInjector<SettingsActivity> settingsActivityInjector;

  private MembersInjector<HelpFragment> helpFragmentInjector;

  private MembersInjector<SplashActivity> splashActivityInjector;

  private MembersInjector<SettingsActivity.UpdatePreferenceFragment> updatePreferenceFragmentInjector;

  private MembersInjector<SettingsActivity.TrackPreferenceFragment> trackPreferenceFragmentInjector;

  private MembersInjector<BuildVersionHolder> buildVersionHolderInjector;

  /**
   * Private, so instances come only from Builder.build(), which has already checked that a module
   * is set.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Used by AppComponent.AppComponentFactory.create.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Providers first, then injectors: each injector's create reads provider fields, and reversing
   * the order would pass it nulls.
   */
  private void initialize(final Builder builder) {
    this.appNameProvider = AppNameProvider.create(builder.appModule);
    // Only this provider and the start position provider are wrapped in DoubleCheck.of.
    this.appInfoProvider = DoubleCheck.of(AppInfoProvider.create(builder.appModule));
    // No null check on this path, since the page provider is the one nullable binding.
    this.pageProviderProvider = PageProviderProvider.create(builder.appModule);
    this.isTrackingProvider = IsTrackingModule.create(builder.appModule);
    this.isFirstStartProvider = IsFirstStartModule.create(builder.appModule);
    this.isDebugProvider = IsDebugModule.create(builder.appModule);
    this.isNavigationEnabledProvider = IsNavigationEnabledModule.create(builder.appModule);
    this.isOfflineProvider = IsOfflineModule.create(builder.appModule);
    this.isLocationEnabledProvider = IsLocationEnabledModule.create(builder.appModule);
    this.isDarkModeProvider = IsDarkModeModule.create(builder.appModule);
    this.isMapLoadedProvider = IsMapLoadedModule.create(builder.appModule);
    this.startPositionProvider = DoubleCheck.of(StartPositionProvider.create(builder.appModule));
    this.isPremiumProvider = IsPremiumModule.create(builder.appModule);
    // The injectors below get the same provider instances, so a change to one module method
    // reaches every injector that takes its provider. For example, isDebugProvider feeds the map,
    // navigation, search result and help injectors.
    this.mapFragmentInjector = MapFragmentMembersInjector.create(isMapLoadedProvider, isOfflineProvider, isDebugProvider);
    // The intro and splash activities both get pageProviderProvider.
    this.introActivityInjector = IntroActivityInjector.create(pageProviderProvider);
    // Navigation takes four flags: tracking, debug, navigation and location.
    this.navActivityInjector = NavActivityInjector.create(isTrackingProvider, isDebugProvider, isNavigationEnabledProvider, isLocationEnabledProvider);
    this.poiInfoFragmentInjector = POIInfoFragmentMembersInjector.create(isOfflineProvider);
    // PositionManager is the only target that receives the start position provider.
    this.positionManagerInjector = PositionManagerInjector.create(startPositionProvider);
    // appNameProvider goes to this injector and to the build version injector.
    this.infoFragmentInjector = InfoFragmentMembersInjector.create(appNameProvider, appInfoProvider);
    this.searchManagerInjector = SearchManagerMembersInjector.create(isFirstStartProvider);
    this.searchResultFragmentInjector = SearchResultFragmentMembersInjector.create(isPremiumProvider, isOfflineProvider, isDebugProvider);
    // The settings activity and its track preference fragment read the map-loaded flag; its update
    // preference fragment reads dark mode.
    this.settingsActivityInjector = SettingsActivityInjector.create(isMapLoadedProvider, isDarkModeProvider);
    // Help takes six flags, more than any other injector.
    this.helpFragmentInjector = HelpFragmentMembersInjector.create(isTrackingProvider, isNavigationEnabledProvider, isDebugProvider, isMapLoadedProvider, isOfflineProvider, isFirstStartProvider);
    this.splashActivityInjector = SplashActivityInjector.create(pageProviderProvider);
    this.updatePreferenceFragmentInjector = UpdatePreferenceFragmentInjector.create(isDarkModeProvider);
    this.trackPreferenceFragmentInjector = TrackPreferenceFragmentInjector.create(isMapLoadedProvider);
    this.buildVersionHolderInjector = BuildVersionMembersInjector.create(appNameProvider);
  }

  @Override
  public void injectMapFragment(MapFragment mapFragment) {
    mapFragmentInjector.injectMembers(mapFragment);
  }

  @Override
  public void injectIntroActivity(IntroActivity introActivity) {
    introActivityInjector.injectMembers(introActivity);
  }

  @Override
  public void injectNavActivity(NavActivity navActivity) {
    navActivityInjector.injectMembers(navActivity);
  }

  @Override
  public void injectPOIInfoFragment(POIInfoFragment poiInfoFragment) {
    poiInfoFragmentInjector.injectMembers(poiInfoFragment);
  }

  @Override
  public void injectPositionManager(PositionManager positionManager) {
    positionManagerInjector.injectMembers(positionManager);
  }

  @Override
  public void injectInfoFragment(InfoFragment infoFragment) {
    infoFragmentInjector.injectMembers(infoFragment);
  }

  @Override
  public void injectSearchManager(SearchManager searchManager) {
    searchManagerInjector.injectMembers(searchManager);
  }

  @Override
  public void injectSearchResultFragment(SearchResultFragment searchResultFragment) {
    searchResultFragmentInjector.injectMembers(searchResultFragment);
  }

  @Override
  public void injectSettingsActivity(SettingsActivity settingsActivity) {
    settingsActivityInjector.injectMembers(settingsActivity);
  }

  @Override
  public void injectHelpFragment(HelpFragment helpFragment) {
    helpFragmentInjector.injectMembers(helpFragment);
  }

  @Override
  public void injectSplashActivity(SplashActivity splashActivity) {
    splashActivityInjector.injectMembers(splashActivity);
  }

  @Override
  public void injectUpdatePreferenceFragment(SettingsActivity.UpdatePreferenceFragment updatePreferenceFragment) {
    updatePreferenceFragmentInjector.injectMembers(updatePreferenceFragment);
  }

  @Override
  public void injectTrackPreferenceFragment(SettingsActivity.TrackPreferenceFragment trackPreferenceFragment) {
    trackPreferenceFragmentInjector.injectMembers(trackPreferenceFragment);
  }

  @Override
  public void injectBuildVersionHolder(BuildVersionHolder buildVersionHolder) {
    buildVersionHolderInjector.injectMembers(buildVersionHolder);
  }

  /**
   * Collects the single required module before build().
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    public AppComponent build() {
      // Fails with an IllegalStateException naming AppModule when appModule(...) was never called.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      // Passes the module through Preconditions.requireNonNull before storing it, and returns this
      // so the call chains into build(). A second call replaces the module.
      this.appModule = Preconditions.requireNonNull(appModule);
      return this;
    }
  }
}
