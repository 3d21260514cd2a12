package app.nav.res;

import app.nav.R;

/**
 * Layout resource ids.
 */
public final class LayoutRes {

    public static final int row_dataset_source = R.layout.row_dataset_source;
    public static final int row_tree_base = R.layout.row_tree_base;

}
