/*
 * Sets a BuildVersionHolder's package-private version field from a Provider of strings, for Dagger
 * member injection; create is a factory equivalent to the constructor.
 */
package de.valrovik.lib.version;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BuildVersionMembersInjector implements MembersInjector<BuildVersionHolder> {
    private final Provider<String> provider;

    public BuildVersionMembersInjector(Provider<String> provider) {
        this.provider = provider;
    }

    public static MembersInjector<BuildVersionHolder> create(Provider<String> provider) {
        return new BuildVersionMembersInjector(provider);
    }

    @Override
    public void injectMembers(BuildVersionHolder instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        // The provider is asked on every injection, so each holder gets whatever string it
        // supplies at that moment.
        instance.version = this.provider.get();
    }
}
