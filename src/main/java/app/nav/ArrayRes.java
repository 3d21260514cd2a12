/*
 * Holds int ids of array resources; actionOptions and findOptions are assigned in the static
 * block, so they are not compile-time constants and are read at run time.
 */
package app.nav;

/**
 * Array resource ids.
 */
public final class ArrayRes {

    public static final int actionOptions;
    public static final int findOptions;
    public static final int networkTypeNames = 2130903042;
    public static final int networkTypeValues = 2130903043;
    public static final int updateCheckNames = 2130903044;
    public static final int updateCheckValues = 2130903045;

    static {
        actionOptions = 2130903040;
        findOptions = 2130903041;
    }

}
