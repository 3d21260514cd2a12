/*
 * Holds one project's name and URL plus a list of licences, each a name and URL pair, read back by
 * index.
 */
package de.valrovik.lib.version;

public class LicenceInfo {
    private final String projectName;
    private final String projectUrl;
    private final LicenceEntry[] licences;

    public LicenceInfo(String projectName, String projectUrl, String... args) {
        // Args alternate name, URL, name, URL; integer division drops an unpaired trailing value,
        // so five args give two entries.
        int size = args.length / 2;
        this.projectName = projectName;
        this.projectUrl = projectUrl;

        this.licences = new LicenceEntry[size];

        for (int i = 0; i < size; i++) {
            this.licences[i] = new LicenceEntry(args[i * 2], args[i * 2 + 1]);
        }
    }

    public String getProjectName() {
        return projectName;
    }
    /**
     * The index must be below getLicenceCount, otherwise the array access throws.
     */
    public String getLicenceUrl(int i) {
        return licences[i].url;
    }
    public String getLicenceName(int i) {
        return licences[i].name;
    }
    public String getProjectUrl() {
        return projectUrl;
    }
    public int getLicenceCount() {
        return licences.length;
    }

    private class LicenceEntry {
        public String name;
        public String url;

        public LicenceEntry(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
}
