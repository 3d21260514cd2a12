package app.nav;

/**
 * Theme and style resource ids.
 */
public final class ThemeRes {

    public static final int AppTheme = R.style.AppTheme;
    public static final int text_mediacontrol = R.style.text_mediacontrol;

}
