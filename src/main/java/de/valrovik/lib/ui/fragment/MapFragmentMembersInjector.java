package de.valrovik.lib.ui.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MapFragmentMembersInjector implements MembersInjector<MapFragment> {
    private final Provider<Boolean> firstFlagProvider;
    private final Provider<Boolean> secondFlagProvider;
    private final Provider<Boolean> thirdFlagProvider;

    public MapFragmentMembersInjector(Provider<Boolean> firstFlagProvider, Provider<Boolean> secondFlagProvider, Provider<Boolean> thirdFlagProvider) {
        super();
        this.firstFlagProvider = firstFlagProvider;
        this.secondFlagProvider = secondFlagProvider;
        this.thirdFlagProvider = thirdFlagProvider;
    }

    public static MembersInjector<MapFragment> create(Provider<Boolean> firstFlagProvider, Provider<Boolean> secondFlagProvider, Provider<Boolean> thirdFlagProvider) {
        return new MapFragmentMembersInjector(firstFlagProvider, secondFlagProvider, thirdFlagProvider);
    }

    @Override
    public void injectMembers(MapFragment fragment) {
        if(fragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        fragment.hasElevation = this.firstFlagProvider.get().booleanValue();
        fragment.hasDataset = this.secondFlagProvider.get().booleanValue();
        fragment.stampsEnabled = this.thirdFlagProvider.get().booleanValue();
    }
}
