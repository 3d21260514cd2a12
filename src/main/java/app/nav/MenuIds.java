/*
 * Holds int ids of menu resources; three are assigned in the static block.
 */
package app.nav;

/**
 * Menu resource ids.
 */
public final class MenuIds {

    public static final int nav_main = 2131558400;
    public static final int options_map;
    public static final int poi;
    public static final int update;

    static {
        options_map = 2131558401;
        poi = 2131558402;
        update = 2131558403;
    }

}
