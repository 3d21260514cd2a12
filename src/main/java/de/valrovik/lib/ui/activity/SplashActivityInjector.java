package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;
import de.valrovik.lib.ui.PageProvider;

import javax.inject.Provider;

public final class SplashActivityInjector implements MembersInjector<SplashActivity> {
    private final Provider<PageProvider> introSlidesProvider;

    public SplashActivityInjector(Provider<PageProvider> introSlidesProvider) {
        this.introSlidesProvider = introSlidesProvider;
    }

    public static MembersInjector<SplashActivity> create(Provider<PageProvider> introSlidesProvider) {
        return new SplashActivityInjector(introSlidesProvider);
    }

    @Override
    public void injectMembers(SplashActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        instance.introSlides = introSlidesProvider.get();
    }
}
