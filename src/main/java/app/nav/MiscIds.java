/*
 * Holds int ids of XML resources, consecutive from 2132017152 to 2132017163.
 */
package app.nav;

/**
 * XML resource ids.
 */
public final class MiscIds {

    public static final int network_security_config = 2132017152;
    public static final int paths = 2132017153;
    /**
     * The five preference ids are blank finals set in the static block, so they are not
     * compile-time constants and are not inlined into callers.
     */
    public static final int pref_headers;
    public static final int prefs_general;
    public static final int prefs_map;
    public static final int prefs_tracks;
    public static final int prefs_update;
    public static final int standalone_badge = 2132017159;
    public static final int standalone_badge_gravity_bottom_end = 2132017160;
    public static final int standalone_badge_gravity_bottom_start = 2132017161;
    public static final int standalone_badge_gravity_top_start = 2132017162;
    public static final int standalone_badge_offset = 2132017163;

    static {
        pref_headers = 2132017154;
        prefs_general = 2132017155;
        prefs_map = 2132017156;
        prefs_tracks = 2132017157;
        prefs_update = 2132017158;
    }

}
