package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UpdatePreferenceFragmentInjector implements MembersInjector<SettingsActivity.UpdatePreferenceFragment> {
    private final Provider<Boolean> updateEnabledProvider;

    public UpdatePreferenceFragmentInjector(Provider<Boolean> updateEnabledProvider) {
        this.updateEnabledProvider = updateEnabledProvider;
    }

    public static MembersInjector<SettingsActivity.UpdatePreferenceFragment> create(Provider<Boolean> updateEnabledProvider) {
        return new UpdatePreferenceFragmentInjector(updateEnabledProvider);
    }

    @Override
    public void injectMembers(SettingsActivity.UpdatePreferenceFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        instance.updateEnabled = updateEnabledProvider.get().booleanValue();
    }
}
