package de.valrovik.lib.search;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SearchManagerMembersInjector implements MembersInjector<SearchManager> {
  private final Provider<Boolean> tracksEnabledProvider;

  public SearchManagerMembersInjector(Provider<Boolean> tracksEnabledProvider) {
        this.tracksEnabledProvider = tracksEnabledProvider;
    }

  public static MembersInjector<SearchManager> create(Provider<Boolean> tracksEnabledProvider) {
    return new SearchManagerMembersInjector(tracksEnabledProvider);
  }

  @Override
  public void injectMembers(SearchManager instance) {
    if (instance == null) {
          throw new NullPointerException("Cannot inject members into a null reference");
        } else {
          instance.tracksEnabled = tracksEnabledProvider.get();
        }
  }
}
