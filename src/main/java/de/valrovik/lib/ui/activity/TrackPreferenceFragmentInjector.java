package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TrackPreferenceFragmentInjector implements MembersInjector<SettingsActivity.TrackPreferenceFragment> {
    private final Provider<Boolean> tracksEnabledProvider;

    public TrackPreferenceFragmentInjector(Provider<Boolean> tracksEnabledProvider) {
        this.tracksEnabledProvider = tracksEnabledProvider;
    }

    public static MembersInjector<SettingsActivity.TrackPreferenceFragment> create(Provider<Boolean> tracksEnabledProvider) {
        return new TrackPreferenceFragmentInjector(tracksEnabledProvider);
    }

    @Override
    public void injectMembers(SettingsActivity.TrackPreferenceFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        instance.tracksEnabled = tracksEnabledProvider.get().booleanValue();
    }
}
