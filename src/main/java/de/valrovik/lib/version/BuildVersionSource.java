package de.valrovik.lib.version;

/**
 * Access to version and licence information.
 */
public interface BuildVersionSource {
    /**
     * Returns licence information of libraries used by this app.
     * @return licence information of libraries used by this app
     */
    LicenceInfo[] licenceInfos();

    /**
     * Returns version information about the app.
     * @param javaAppVersion Version string from java.
     * @return version information about the app
     */
    BuildVersion buildVersion(final String javaAppVersion);
}
