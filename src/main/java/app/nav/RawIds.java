/*
 * Holds int ids of raw resources, all four assigned in the static block, so none are compile-time
 * constants.
 */
package app.nav;

/**
 * Raw resource ids.
 */
public final class RawIds {

    public static final int fanfare;
    public static final int help;
    public static final int notify;
    public static final int variant_help;

    static {
        fanfare = 2131755008;
        help = 2131755009;
        notify = 2131755010;
        variant_help = 2131755011;
    }

}
