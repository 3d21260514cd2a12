package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;
import de.valrovik.lib.ui.PageProvider;

import javax.inject.Provider;

public final class IntroActivityInjector implements MembersInjector<IntroActivity> {
    private final Provider<PageProvider> pageProviderProvider;

    public IntroActivityInjector(Provider<PageProvider> pageProviderProvider) {
        this.pageProviderProvider = pageProviderProvider;
    }

    public static MembersInjector<IntroActivity> create(Provider<PageProvider> pageProviderProvider) {
        return new IntroActivityInjector(pageProviderProvider);
    }

    @Override
    public void injectMembers(IntroActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        instance.pageProvider = pageProviderProvider.get();
    }
}
