package de.valrovik.lib.ui.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Copies three Boolean bindings into SearchResultFragment fields. The providers are read again on
 * every injection.
 */
public final class SearchResultFragmentMembersInjector implements MembersInjector<SearchResultFragment> {
    private final Provider<Boolean> firstFlagProvider;
    private final Provider<Boolean> secondFlagProvider;
    private final Provider<Boolean> thirdFlagProvider;

    public SearchResultFragmentMembersInjector(Provider<Boolean> firstFlagProvider, Provider<Boolean> secondFlagProvider, Provider<Boolean> thirdFlagProvider) {
        super();
        this.firstFlagProvider = firstFlagProvider;
        this.secondFlagProvider = secondFlagProvider;
        this.thirdFlagProvider = thirdFlagProvider;
    }

    public static MembersInjector<SearchResultFragment> create(Provider<Boolean> firstFlagProvider, Provider<Boolean> secondFlagProvider, Provider<Boolean> thirdFlagProvider) {
        return new SearchResultFragmentMembersInjector(firstFlagProvider, secondFlagProvider, thirdFlagProvider);
    }

    @Override
    public void injectMembers(SearchResultFragment fragment) {
        if(fragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        // Order matters: the first provider feeds skipActionDialog, the second homePosAvailable
        // and the third stampsEnabled. Swapping constructor arguments silently swaps the flags.
        fragment.skipActionDialog = this.firstFlagProvider.get().booleanValue();
        fragment.homePosAvailable = this.secondFlagProvider.get().booleanValue();
        fragment.stampsEnabled = this.thirdFlagProvider.get().booleanValue();
    }
}
