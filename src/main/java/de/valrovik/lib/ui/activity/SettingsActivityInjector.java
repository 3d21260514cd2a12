package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsActivityInjector implements MembersInjector<SettingsActivity> {
    private final Provider<Boolean> tracksEnabledProvider;
    private final Provider<Boolean> updateEnabledProvider;

    public SettingsActivityInjector(Provider<Boolean> tracksEnabledProvider, Provider<Boolean> updateEnabledProvider) {
        this.tracksEnabledProvider = tracksEnabledProvider;
        this.updateEnabledProvider = updateEnabledProvider;
    }

    public static MembersInjector<SettingsActivity> create(Provider<Boolean> tracksEnabledProvider, Provider<Boolean> updateEnabledProvider) {
        return new SettingsActivityInjector(tracksEnabledProvider, updateEnabledProvider);
    }

    @Override
    public void injectMembers(SettingsActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        instance.tracksEnabled = tracksEnabledProvider.get().booleanValue();
        instance.updateEnabled = updateEnabledProvider.get().booleanValue();
    }
}
