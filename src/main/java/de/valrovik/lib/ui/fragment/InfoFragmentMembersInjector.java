/*
 * Dagger members injector for InfoFragment that fills its build tag and app info from two
 * providers, rejecting a null fragment before either provider is read.
 */
package de.valrovik.lib.ui.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import de.valrovik.lib.AppInfo;

public final class InfoFragmentMembersInjector implements MembersInjector<InfoFragment> {
  private final Provider<String> versionProvider;

  private final Provider<AppInfo> appInfoProvider;

  public InfoFragmentMembersInjector(
      Provider<String> versionProvider,
      Provider<AppInfo> appInfoProvider
      ) {
    this.versionProvider = versionProvider;
    this.appInfoProvider = appInfoProvider;
  }

  public static MembersInjector<InfoFragment> create(
      Provider<String> versionProvider,
      Provider<AppInfo> appInfoProvider
      ) {
    return new InfoFragmentMembersInjector(
        versionProvider,
        appInfoProvider
        );
  }

  @Override
  public void injectMembers(InfoFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The version provider's value goes into the field buildTag; both providers are queried again
    // on every injection.
    instance.buildTag = versionProvider.get();
    instance.appInfo = appInfoProvider.get();
  }
}
