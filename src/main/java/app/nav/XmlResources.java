package app.nav;

/**
 * XML resource ids.
 */
public final class XmlResources {

    public static final int pref_headers = R.xml.pref_headers;
    public static final int prefs_general = R.xml.prefs_general;
    public static final int prefs_map = R.xml.prefs_map;
    public static final int prefs_tracks = R.xml.prefs_tracks;
    public static final int prefs_update = R.xml.prefs_update;

}
