package app.nav;

/**
 * Styleable attribute arrays and their indices.
 */
public final class StyleableRes {

    public static final int[] TreeView = R.styleable.TreeView;
    public static final int TreeView_levelIndent = R.styleable.TreeView_levelIndent;
    public static final int[] TriState = R.styleable.TriState;
    public static final int TriState_sequence = R.styleable.TriState_sequence;
    public static final int TriState_state = R.styleable.TriState_state;

}
