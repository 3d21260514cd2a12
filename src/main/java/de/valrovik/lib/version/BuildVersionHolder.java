package de.valrovik.lib.version;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppHolders;

/**
 * Allows access to build info object.
 */
public class BuildVersionHolder {
    private final BuildVersionSource buildVersionSource;
    String version;

    public BuildVersionHolder() {
        // The source is fetched once and reused for every getBuildVersion call.
        this.buildVersionSource = JNIGlue.getInstance();

        // version is set here by injection; before that it is null, and getBuildVersion passes it
        // on as is.
        AppHolders.getInjector().injectBuildVersionHolder(this);
    }

    /**
     * Returns the build version for the injected version string.
     * @return Build info object.
     */
    public BuildVersion getBuildVersion() {
        return buildVersionSource.buildVersion(version);
    }

    public String getVersion() {
        return version;
    }
}
