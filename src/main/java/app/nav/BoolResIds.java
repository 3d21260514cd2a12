/*
 * Holds int ids of boolean resources, consecutive from 2131034112 to 2131034123.
 */
package app.nav;

/**
 * Boolean resource ids.
 */
public final class BoolResIds {

    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_allow_stacked_button_bar = 2131034113;
    public static final int abc_config_actionMenuItemAllCaps = 2131034114;
    /**
     * The def fields are blank finals set in the static block, so unlike the inline ids they are
     * not constant expressions and other classes read them at run time instead of copying them in.
     */
    public static final int defAllDetails;
    public static final int defAutoZoom;
    public static final int defHeadUp;
    public static final int defPowerSave;
    public static final int defRoaming;
    public static final int defShowPOIs;
    public static final int defShowProfile;
    public static final int defShowProfileRange;
    public static final int mtrl_btn_textappearance_all_caps = 2131034123;

    static {
        defAllDetails = 2131034115;
        defAutoZoom = 2131034116;
        defHeadUp = 2131034117;
        defPowerSave = 2131034118;
        defRoaming = 2131034119;
        defShowPOIs = 2131034120;
        defShowProfile = 2131034121;
        defShowProfileRange = 2131034122;
    }

}
