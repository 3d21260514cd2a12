package de.valrovik.lib.ui.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class POIInfoFragmentMembersInjector implements MembersInjector<POIInfoFragment> {
    private final Provider<Boolean> flagProvider;

    public POIInfoFragmentMembersInjector(Provider<Boolean> flagProvider) {
        super();
        this.flagProvider = flagProvider;
    }

    public static MembersInjector<POIInfoFragment> create(Provider<Boolean> flagProvider) {
        return new POIInfoFragmentMembersInjector(flagProvider);
    }

    @Override
    public void injectMembers(POIInfoFragment fragment) {
        if(fragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        fragment.hasHomePos = this.flagProvider.get().booleanValue();
    }
}
