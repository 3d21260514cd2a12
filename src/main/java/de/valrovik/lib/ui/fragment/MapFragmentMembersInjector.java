/*
 * Copies three Boolean values from Dagger providers into fields of a MapFragment. A component
 * builds the injector once through create or the constructor, with one provider per field, and
 * then calls injectMembers on each fragment instance. Every call asks each provider afresh, in the
 * order elevation, dataset, stamps.
 */
package de.valrovik.lib.ui.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MapFragmentMembersInjector implements MembersInjector<MapFragment> {
    private final Provider<Boolean> hasElevationProvider;
    private final Provider<Boolean> hasDatasetProvider;
    private final Provider<Boolean> stampsEnabledProvider;

    public MapFragmentMembersInjector(Provider<Boolean> hasElevationProvider, Provider<Boolean> hasDatasetProvider, Provider<Boolean> stampsEnabledProvider) {
        super();
        this.hasElevationProvider = hasElevationProvider;
        this.hasDatasetProvider = hasDatasetProvider;
        this.stampsEnabledProvider = stampsEnabledProvider;
    }

    public static MembersInjector<MapFragment> create(Provider<Boolean> hasElevationProvider, Provider<Boolean> hasDatasetProvider, Provider<Boolean> stampsEnabledProvider) {
        return new MapFragmentMembersInjector(hasElevationProvider, hasDatasetProvider, stampsEnabledProvider);
    }

    @Override
    public void injectMembers(MapFragment fragment) {
        // A null fragment fails fast here, before any provider is asked for a value.
        if(fragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        // Each Boolean is unboxed, so a provider returning null throws NullPointerException and
        // leaves the fields after it unset.
        fragment.hasElevation = this.hasElevationProvider.get().booleanValue();
        fragment.hasDataset = this.hasDatasetProvider.get().booleanValue();
        fragment.stampsEnabled = this.stampsEnabledProvider.get().booleanValue();
    }
}
