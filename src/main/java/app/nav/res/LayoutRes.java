package app.nav.res;

import app.nav.R;

/**
 * Layout resource ids.
 */
public final class LayoutRes {

    public static final int activity_intro = R.layout.activity_intro;
    public static final int activity_nav = R.layout.activity_nav;
    public static final int activity_settings = R.layout.activity_settings;
    public static final int activity_splash = R.layout.activity_splash;
    public static final int activity_update = R.layout.activity_update;
    public static final int btn_progress = R.layout.btn_progress;
    public static final int dialog_stamp_manually = R.layout.dialog_stamp_manually;
    public static final int fragment_find = R.layout.fragment_find;
    public static final int fragment_help = R.layout.fragment_help;
    public static final int fragment_info = R.layout.fragment_info;
    public static final int fragment_map = R.layout.fragment_map;
    public static final int fragment_poiinfo = R.layout.fragment_poiinfo;
    public static final int fragment_trackbrowse = R.layout.fragment_trackbrowse;
    public static final int fragment_trackinfo = R.layout.fragment_trackinfo;
    public static final int pref_volume = R.layout.pref_volume;
    public static final int row_dataset_source = R.layout.row_dataset_source;
    public static final int row_search_result = R.layout.row_search_result;
    public static final int row_search_result_infopoint = R.layout.row_search_result_infopoint;
    public static final int row_tree_base = R.layout.row_tree_base;
    public static final int row_tree_entry = R.layout.row_tree_entry;
    public static final int row_tree_help_chapter = R.layout.row_tree_help_chapter;
    public static final int row_tree_help_content = R.layout.row_tree_help_content;
    public static final int row_tree_help_section = R.layout.row_tree_help_section;
    public static final int row_versions_dataset = R.layout.row_versions_dataset;
    public static final int row_versions_header = R.layout.row_versions_header;
    public static final int row_versions_licence = R.layout.row_versions_licence;
    public static final int row_versions_program = R.layout.row_versions_program;

}
