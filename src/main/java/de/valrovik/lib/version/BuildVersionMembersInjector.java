package de.valrovik.lib.version;

public final class BuildVersionMembersInjector implements b.a<BuildVersionHolder> {
    private final d.a.a<String> provider;

    public BuildVersionMembersInjector(d.a.a<String> provider) {
        this.provider = provider;
    }

    public static b.a<BuildVersionHolder> create(d.a.a<String> provider) {
        return new BuildVersionMembersInjector(provider);
    }

    @Override
    public void a(BuildVersionHolder instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        instance.version = this.provider.get();
    }
}
