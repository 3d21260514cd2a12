/*
 * Dagger members injector for HelpFragment: it holds one Boolean provider per feature flag and, on
 * each injection, reads every provider and writes its value directly into the matching fragment
 * field. The constructor and the static create factory take the providers in the same order, and
 * that order decides which provider fills which field.
 */
package de.valrovik.lib.ui.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HelpFragmentMembersInjector implements MembersInjector<HelpFragment> {
  private final Provider<Boolean> infoPointsEnabledProvider;

  private final Provider<Boolean> touristInfoEnabledProvider;

  private final Provider<Boolean> stampStatusEnabledProvider;

  private final Provider<Boolean> elevationEnabledProvider;

  private final Provider<Boolean> homePosEnabledProvider;

  private final Provider<Boolean> trackSearchEnabledProvider;

  public HelpFragmentMembersInjector(
      Provider<Boolean> infoPointsEnabledProvider,
      Provider<Boolean> touristInfoEnabledProvider,
      Provider<Boolean> stampStatusEnabledProvider,
      Provider<Boolean> elevationEnabledProvider,
      Provider<Boolean> homePosEnabledProvider,
      Provider<Boolean> trackSearchEnabledProvider
      ) {
    this.infoPointsEnabledProvider = infoPointsEnabledProvider;
    this.touristInfoEnabledProvider = touristInfoEnabledProvider;
    this.stampStatusEnabledProvider = stampStatusEnabledProvider;
    this.elevationEnabledProvider = elevationEnabledProvider;
    this.homePosEnabledProvider = homePosEnabledProvider;
    this.trackSearchEnabledProvider = trackSearchEnabledProvider;
  }

  public static MembersInjector<HelpFragment> create(
      Provider<Boolean> infoPointsEnabledProvider,
      Provider<Boolean> touristInfoEnabledProvider,
      Provider<Boolean> stampStatusEnabledProvider,
      Provider<Boolean> elevationEnabledProvider,
      Provider<Boolean> homePosEnabledProvider,
      Provider<Boolean> trackSearchEnabledProvider
      ) {
    return new HelpFragmentMembersInjector(
        infoPointsEnabledProvider,
        touristInfoEnabledProvider,
        stampStatusEnabledProvider,
        elevationEnabledProvider,
        homePosEnabledProvider,
        trackSearchEnabledProvider
        );
  }

  @Override
  public void injectMembers(HelpFragment instance) {
    // Rejects null before any provider is read, so a failed call queries no provider.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is asked anew on every injection, so a fragment receives the values current
    // when it is injected; the direct assignments require these fields to be visible within this
    // package.
    instance.infoPointsEnabled = infoPointsEnabledProvider.get();
    instance.touristInfoEnabled = touristInfoEnabledProvider.get();
    instance.stampStatusEnabled = stampStatusEnabledProvider.get();
    instance.elevationEnabled = elevationEnabledProvider.get();
    instance.homePosEnabled = homePosEnabledProvider.get();
    instance.trackSearchEnabled = trackSearchEnabledProvider.get();
  }
}
