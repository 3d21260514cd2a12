package app.nav;

/**
 * Dimension resource ids.
 */
public final class DimenResources {

    public static final int activity_horizontal_margin = R.dimen.activity_horizontal_margin;
    public static final int text_width_max = R.dimen.text_width_max;

}
