package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NavActivityInjector implements MembersInjector<NavActivity> {
    private final Provider<Boolean> infopointsEnabledProvider;
    private final Provider<Boolean> stampsEnabledProvider;
    private final Provider<Boolean> touristInfoEnabledProvider;
    private final Provider<Boolean> stampsAvailableProvider;

    public NavActivityInjector(Provider<Boolean> infopointsEnabledProvider, Provider<Boolean> stampsEnabledProvider, Provider<Boolean> touristInfoEnabledProvider, Provider<Boolean> stampsAvailableProvider) {
        this.infopointsEnabledProvider = infopointsEnabledProvider;
        this.stampsEnabledProvider = stampsEnabledProvider;
        this.touristInfoEnabledProvider = touristInfoEnabledProvider;
        this.stampsAvailableProvider = stampsAvailableProvider;
    }

    public static MembersInjector<NavActivity> create(Provider<Boolean> infopointsEnabledProvider, Provider<Boolean> stampsEnabledProvider, Provider<Boolean> touristInfoEnabledProvider, Provider<Boolean> stampsAvailableProvider) {
        return new NavActivityInjector(infopointsEnabledProvider, stampsEnabledProvider, touristInfoEnabledProvider, stampsAvailableProvider);
    }

    @Override
    public void injectMembers(NavActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        instance.infopointsEnabled = infopointsEnabledProvider.get().booleanValue();
        instance.stampsEnabled = stampsEnabledProvider.get().booleanValue();
        instance.touristInfoEnabled = touristInfoEnabledProvider.get().booleanValue();
        instance.stampsAvailable = stampsAvailableProvider.get().booleanValue();
    }
}
