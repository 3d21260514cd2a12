/*
 * Sets the hasHomePos field of a POIInfoFragment from a Dagger Boolean provider, asking the
 * provider again on every injectMembers call.
 */
package de.valrovik.lib.ui.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class POIInfoFragmentMembersInjector implements MembersInjector<POIInfoFragment> {
    private final Provider<Boolean> hasHomePosProvider;

    public POIInfoFragmentMembersInjector(Provider<Boolean> hasHomePosProvider) {
        super();
        this.hasHomePosProvider = hasHomePosProvider;
    }

    public static MembersInjector<POIInfoFragment> create(Provider<Boolean> hasHomePosProvider) {
        return new POIInfoFragmentMembersInjector(hasHomePosProvider);
    }

    @Override
    public void injectMembers(POIInfoFragment fragment) {
        if(fragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        // Unboxing means a null from the provider throws NullPointerException.
        fragment.hasHomePos = this.hasHomePosProvider.get().booleanValue();
    }
}
