package app.nav;

/**
 * Drawable resource ids.
 */
public final class DrawableRes {

    public static final int btn_tristate = R.drawable.btn_tristate;
    public static final int ic_app = R.drawable.ic_app;
    public static final int ic_dialog_stamp = R.drawable.ic_dialog_stamp;
    public static final int ic_sel_position = R.drawable.ic_sel_position;
    public static final int ic_street = R.drawable.ic_street;
    public static final int ic_track = R.drawable.ic_track;
    public static final int ic_waypoint = R.drawable.ic_waypoint;

}
