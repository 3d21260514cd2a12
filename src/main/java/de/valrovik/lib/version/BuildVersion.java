package de.valrovik.lib.version;

/**
 * Build information of the app as reported by the engine.
 */
public class BuildVersion {
    private final String version;
    private final boolean release;
    private final String buildDate;
    private final String buildTime;
    private final String branch;
    private final String releaseTag;
    private final String devTag;

    public BuildVersion(String version, boolean release, String buildDate, String buildTime,
                        String branch, String releaseTag, String devTag) {
        this.version = version;
        this.release = release;
        this.buildDate = buildDate;
        this.buildTime = buildTime;
        this.branch = branch;
        this.releaseTag = releaseTag;
        this.devTag = devTag;
    }

    public String getVersion() {
        return version;
    }
    public boolean isRelease() {
        return release;
    }
    public String getBuildDate() {
        return buildDate;
    }
    public String getBuildTime() {
        return buildTime;
    }
    public String getBranch() {
        return branch;
    }
    public String getReleaseTag() {
        return releaseTag;
    }
    public String getDevTag() {
        return devTag;
    }
}
