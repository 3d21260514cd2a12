/*
 * Shows a dialog with a three-level checkable tree (an "all POIs" header, categories, POI types)
 * and saves only the entries the user changed. buildTree walks the entries that MapSettings
 * reports. For each one it records a PoiState in poiStates or categoryStates and adds a TreeNode
 * whose id equals that state's key. TreeModel keeps parent check states in line with their leaves
 * and reports each node change to a listener, which copies it into the matching PoiState. On OK,
 * buildChanges turns the changed states into tables for MapSettings.save. The two state maps
 * survive recreation through PoiSavedState, and the restoring flag stops buildTree from reloading
 * them.
 */
package de.valrovik.lib.ui.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;
import de.valrovik.lib.BitmapCache;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.MapSettings;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.TreeView;
import de.valrovik.lib.ui.TriState;
import de.valrovik.lib.ui.list.BaseSelectableAdapter;
import de.valrovik.lib.ui.list.ExpandableItemList;
import de.valrovik.lib.ui.list.SelectableItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class POIDialogPreference extends ValrovikDialogPreference {
    /**
     * POI types are keyed by type id. Categories are keyed by their negated category id, and the
     * default entry by Integer.MIN_VALUE. These keys are the same ids the tree nodes carry, so the
     * change listener can look states up by node id.
     */
    private SparseArray<PoiState> poiStates = new SparseArray<PoiState>();
    private SparseArray<PoiState> categoryStates = new SparseArray<PoiState>();

    /**
     * Set only for the length of onRestoreInstanceState. The dialog can be re-bound inside the
     * super call there, and buildTree must then keep the parceled states.
     */
    private boolean restoring = false;

    public POIDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public POIDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns null when no state differs from its initial one, so onDialogClosed can skip saving.
     * The table is sized by a first counting pass. Example: three states of which one type went
     * from Deselected to Selected give a table of size 1 holding (id, name, 1). Entries use
     * PoiState's own id, which for categories is the positive category number, not the map key.
     */
    private MapSettings.CategoryTable buildChanges(SparseArray<PoiState> states) {
        int count = countChanged(states);
        if (count == 0) {
            return null;
        }

        MapSettings.CategoryTable changes = new MapSettings.CategoryTable(count);
        for (int i = 0; i < states.size(); i++) {
            PoiState state = states.valueAt(i);
            if (state.isChanged()) {
                changes.put(state.getId(), state.getName(), toPrefValue(state.getState()));
            }
        }
        return changes;
    }

    private int countChanged(SparseArray<PoiState> states) {
        int count = 0;
        for (int i = 0; i < states.size(); i++) {
            if (states.valueAt(i).isChanged()) {
                count++;
            }
        }
        return count;
    }

    private TreeModel buildTree() {
        // Add all items
        final BitmapCache cache = AppHolders.getAppHolder().getBitmapCache();
        String allPois = getContext().getString(StringResources.valueAllPOIs);
        final TreeModel.TreeBuilder builder = new TreeModel.TreeBuilder(allPois);
        // A fresh open reloads every state from preferences. During a restore, the parceled maps
        // are kept and only the tree is rebuilt.
        if (! restoring) {
            poiStates.clear();
            categoryStates.clear();
        }

        MapSettings.getInstance().loadLocalized(getSharedPreferences(), FormatUtils.getLocale(getContext().getResources()), new MapSettings.PrefsVisitor() {
            @Override
            public void onDefault(String string, int value) {
                if (! restoring) {
                    // The default entry uses Integer.MIN_VALUE, the same id as the header node, so
                    // checking the header updates it. Its stored id is 0.
                    categoryStates.put(Integer.MIN_VALUE, new PoiState(string, 0, value));
                }
            }

            @Override
            public void onCategory(int category, String name, String string, int value) {
                if (! restoring) {
                    categoryStates.put(-category, new PoiState(string, category, value));
                }
                // The category node gets the negated id, matching its categoryStates key.
                builder.addCategory(name, -category);
            }

            @Override
            public void onType(int id, String name, String string, int value) {
                Bitmap bitmap = (cache.hasBitmap(id)) ? cache.getBitmap(id) : null;
                // During a restore, an existing parceled state wins. A type missing from it still
                // gets a fresh state so the lookup below cannot return null.
                if (! restoring || poiStates.get(id) == null) {
                    poiStates.put(id, new PoiState(string, id, value));
                }
                PoiState state = poiStates.get(id);
                // A leaf starts checked only for Selected. Indeterminate or Deselected types start
                // unchecked.
                builder.addPoi(id, name, bitmap, state.getState() == PoiItem.CheckState.Selected);
            }
        });
        // build() already derives the parent states, but the listener is attached only afterwards,
        // so those initial derivations are not copied into categoryStates.
        return builder.build();
    }

    /**
     * Inverse of PoiState.stateFromInt: Selected is 1, Deselected is 0, Indeterminate is 2.
     */
    private int toPrefValue(PoiItem.CheckState state) {
        switch (state) {
            case Selected:
                return 1;
            case Deselected:
                return 0;
            case Indeterminate:
                return 2;
            default:
                return MapSettings.getInstance().defaultLevel();
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final TreeModel tree = buildTree();
        tree.setListener(new TreeModel.ChangeListener() {
            @Override
            public void onItemChanged(PoiItem item) {
                // Leaves (POI types) map to poiStates and every other node to categoryStates. A
                // node without a recorded state is ignored.
                PoiState state = (item.isLeaf() ? poiStates : categoryStates).get(item.getId());
                if (state != null) {
                    state.setState(item.getState());
                }
            }
        });
        TreeView poiList = view.findViewById(IdRes.poiList);
        final PoiTreeAdapter adapter = new PoiTreeAdapter(getContext(), tree);
        poiList.setOnLeafClickedListener(new TreeView.OnLeafClickedListener() {
            @Override
            public boolean onLeafClicked(TreeView treeView, View leafView, int position, long id) {
                // The clicked position is passed as the visible row. toggle also updates
                // descendants and parents, and the adapter is then told to redraw.
                tree.toggle(position);
                adapter.notifyTreeChanged();
                return true;
            }
        });
        poiList.setAdapter(adapter);
        // On a fresh open the header group starts expanded. A restored tree keeps the collapsed
        // state its nodes were built with.
        if (! restoring) {
            poiList.expandGroup(Integer.MIN_VALUE);
        }
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();

        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        // Forces the dialog to at least nine tenths of the visible window height, e.g. a 1000 px
        // frame gives a 900 px minimum.
        view.setMinimumHeight(frame.height() * 9 / 10);
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Store all POIs we have selected or deselected
            int currentValue = getSharedPreferences().getInt(getKey(), - 1);
            MapSettings.CategoryTable typeChanges = buildChanges(categoryStates);
            MapSettings.CategoryTable poiChanges = buildChanges(poiStates);
            if (typeChanges != null || poiChanges != null) {
                MapSettings.getInstance().save(getSharedPreferences(), typeChanges, poiChanges);
            }
            int changedValue = getSharedPreferences().getInt(getKey(), - 1);
            if (currentValue != changedValue) {
                callChangeListener(changedValue);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setInverseBackgroundForced(true);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a PoiSavedState carries the two maps. Any other state is passed straight to the
        // superclass.
        if (! state.getClass().equals(PoiSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        restoring = true;
        PoiSavedState poiSavedState = (PoiSavedState) state;
        poiStates = poiSavedState.getPoiStates();
        categoryStates = poiSavedState.getCategoryStates();
        super.onRestoreInstanceState(poiSavedState.getSuperState());
        restoring = false;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The maps are always wrapped, whether or not the preference is persistent.
        Parcelable superState = super.onSaveInstanceState();
        return new PoiSavedState(superState, poiStates, categoryStates);
    }

    /**
     * Group rows (header and categories) are drawn bold, without an icon, and with a three-state
     * check box. Leaf rows are drawn plain, with their bitmap. Each check box stores its row
     * position in its tag so onStateChanged can tell the model which row changed.
     */
    private static class PoiTreeAdapter extends BaseSelectableAdapter<TreeNode> implements TriState.OnStateChangeListener {
        private final Context context;
        private final TreeModel model;

        public PoiTreeAdapter(Context context, TreeModel model) {
            super(model);
            this.context = context;
            this.model = model;
        }

        private View createRowView(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

            View row = inflater.inflate(LayoutRes.row_tree_entry, parent, false);
            RowHolder holder = new RowHolder();
            holder.icon = row.findViewById(IdRes.icon);
            holder.name = row.findViewById(IdRes.name);
            holder.check = row.findViewById(IdRes.check);
            row.setTag(holder);
            return row;
        }

        @Override
        public View getGroupView(int position, boolean expanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createRowView(parent);
            }

            RowHolder row = (RowHolder) convertView.getTag();
            PoiItem item = getSelectableItem(position);

            // The listener is detached while a possibly recycled row is refilled and re-attached
            // at the end, so only changes made after binding reach onStateChanged.
            row.check.setOnStateChangeListener(null);
            row.icon.setVisibility(View.GONE);
            row.name.setTypeface(null, Typeface.BOLD);

            if (item.isIndeterminate()) {
                row.check.setState(TriState.State.Indeterminate);
            } else {
                row.check.setState(item.isSelected() ? TriState.State.On : TriState.State.Off);
            }
            row.name.setText(item.getName());

            row.check.setTag(position);
            row.check.setOnStateChangeListener(this);
            return convertView;
        }

        @Override
        public View getLeafView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createRowView(parent);
            }

            RowHolder row = (RowHolder) convertView.getTag();
            PoiItem item = getTypedElement(position);

            row.check.setOnStateChangeListener(null);
            Bitmap bitmap = item.getIcon();
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                row.icon.setVisibility(View.VISIBLE);
                row.icon.setImageDrawable(drawable);
            }
            else {
                // INVISIBLE keeps the icon's space so leaf names stay aligned even when a type has
                // no bitmap.
                row.icon.setVisibility(View.INVISIBLE);
            }
            row.name.setTypeface(null, Typeface.NORMAL);
            row.check.setState(item.isSelected() ? TriState.State.On : TriState.State.Off);
            row.name.setText(item.getName());

            row.check.setTag(position);
            row.check.setOnStateChangeListener(this);
            return convertView;
        }

        @Override
        public void collapse(long groupId) {
            model.collapse(groupId);
            notifyTreeChanged();
        }

        @Override
        public void expand(long groupId) {
            model.expand(groupId);
            notifyTreeChanged();
        }

        @Override
        public void onStateChanged(TriState checkBox, TriState.State state) {
            // The model has only checked and unchecked for user input, so a switch to
            // Indeterminate is ignored.
            if (state != TriState.State.Indeterminate) {
                model.setChecked((Integer) checkBox.getTag(), state == TriState.State.On);
                notifyTreeChanged();
            }
        }

        private static class RowHolder {
            ImageView icon;
            TextView name;
            TriState check;
        }
    }

    /**
     * Nodes form a flat list in depth-first order: header at depth 0, categories at 1, POIs at 2.
     * Parenthood is worked out from depths rather than stored links, so every operation here
     * relies on that ordering.
     */
    private static class TreeModel extends ExpandableItemList<TreeNode> {
        private final List<TreeNode> nodes;
        private ChangeListener listener;

        private TreeModel(List<TreeNode> nodes) {
            super(nodes);
            this.nodes = nodes;

            updateParentStates();
        }

        /**
         * Example: with depths [0, 1, 2, 2, 1], row 1 is a parent, but row 4 is not because
         * nothing deeper follows it. A category with no POIs therefore counts as a non-parent
         * here.
         */
        private boolean isParentAt(int index) {
            // A node is a parent if the node in the next row has a deeper nesting
            int nextRow = index + 1;
            return nextRow < nodes.size() &&
                    nodes.get(index).getDepth() < nodes.get(nextRow).getDepth();
        }

        private TreeNode nextOrNull(Iterator<TreeNode> iterator) {
            return iterator.hasNext() ? iterator.next() : null;
        }

        private void notifyListener(PoiItem item) {
            ChangeListener listener = this.listener;
            if (listener != null) {
                listener.onItemChanged(item);
            }
        }

        /**
         * For each parent, only descendant rows that are not themselves parents are compared, and
         * the scan stops at the first mismatch. Mixed rows make the parent Indeterminate; uniform
         * rows give it their shared state. Example: one POI checked and one unchecked make both
         * their category and the header Indeterminate. The listener hears only of real changes. A
         * parent whose descendants are all parents ends up Deselected, since selected keeps its
         * false start.
         */
        private void updateParentStates() {
            // Walk through all rows and update the state of parent nodes as we go
            int totalRows = nodes.size();
            for (int row = 0; row < totalRows; row++) {
                if (! isParentAt(row)) {
                    // This is not a parent - skip it
                    continue;
                }

                // This is a parent node. Walk through all the descendants and check whether
                // they are all checked or all unchecked. In order to identify the descendants
                // we just have to walk through the remaining rows and stop when we are dealing
                // with the same node or when we are dealing with a higher node.
                TreeNode parent = nodes.get(row);
                int parentLevel = parent.getDepth();
                boolean consistentState = true;
                boolean isFirst = true;
                boolean selected = false;
                for (int nextRow = row + 1; consistentState && nextRow != totalRows; nextRow++) {
                    if (nodes.get(nextRow).getDepth() <= parentLevel) {
                        // We are at the parent's depth or lower. Stop.
                        break;
                    }
                    if (isParentAt(nextRow)) {
                        // We are at a parent deeper than the current parent. Disregard it,
                        // only its leaf descendants are compared.
                        continue;
                    }
                    TreeNode item = nodes.get(nextRow);
                    if (isFirst) {
                        selected = item.isSelected();
                        isFirst = false;
                    }
                    else {
                        consistentState = item.isSelected() == selected;
                    }
                }

                // Determine if we need to change the state to indeterminate or not
                boolean indeterminate = ! consistentState;
                // A parent that is already Indeterminate is left alone and not reported again.
                if (indeterminate) {
                    if (! parent.isIndeterminate()) {
                        parent.setIndeterminate();
                    }
                    else {
                        indeterminate = false; // Don't notify the listener
                    }
                }
                else if (! parent.isIndeterminate() && parent.isSelected() == selected) {
                    indeterminate = false;
                }
                else {
                    parent.setChecked(selected);
                    notifyListener(parent);
                }

                // If indeterminate was updated, notify the listener
                if (indeterminate) {
                    notifyListener(parent);
                }
            }
        }

        /**
         * row indexes the full nodes list directly, so callers convert a visible row with
         * getRawIndex first. Every deeper row up to the next row of equal or lower depth is forced
         * to the given state, nested parents included. Only rows that actually change are
         * reported.
         */
        private void setDescendantsChecked(int row, boolean selected) {
            // If this node is a parent node we need to update all child nodes
            // based on the state of this one.
            if (! isParentAt(row)) {
                // Not a parent, nothing to update
                return;
            }

            // The current node is a parent. Go through all of its descendants and mark them
            // as selected or deselected.
            int level = nodes.get(row).getDepth();
            ListIterator<TreeNode> iterator = nodes.listIterator(row + 1);
            for (TreeNode child = nextOrNull(iterator);
                 child != null && child.getDepth() > level;
                 child = nextOrNull(iterator)) {
                if (child.isSelected() != selected) {
                    child.setChecked(selected);
                    notifyListener(child);
                }
            }
        }

        public void setListener(ChangeListener listener) {
            this.listener = listener;
        }

        /**
         * Does nothing when the row already has the requested state. Otherwise the order matters:
         * the item changes first, then its descendants, then every parent is recomputed from the
         * new leaf values.
         */
        public void setChecked(int row, boolean selected) {
            TreeNode item = getItemAt(row);
            if (item.isSelected() != selected) {
                item.setChecked(selected);
                notifyListener(item);
                setDescendantsChecked(getRawIndex(row), selected);
                updateParentStates();
            }
        }

        /**
         * Unlike setChecked this always changes the node. An Indeterminate parent counts as
         * unselected, so toggling it selects it and all its descendants.
         */
        public void toggle(int row) {
            TreeNode item = getItemAt(row);
            item.setChecked(! item.isSelected());
            notifyListener(item);
            setDescendantsChecked(getRawIndex(row), item.isSelected());
            updateParentStates();
        }

        interface ChangeListener {
            void onItemChanged(PoiItem item);
        }

        /**
         * The header always comes first. Categories and POIs are appended in call order, so each
         * POI belongs to the last category added before it.
         */
        public static class TreeBuilder {
            private final List<TreeNode> nodes;

            public TreeBuilder(String label) {
                nodes = new ArrayList<TreeNode>();
                nodes.add(TreeNode.header(label));
            }

            public TreeBuilder addCategory(String label, int id) {
                TreeNode node = TreeNode.category(id, label);
                nodes.add(node);
                return this;
            }

            public TreeBuilder addPoi(int id, String label, Bitmap bitmap, boolean selected) {
                TreeNode node = TreeNode.poi(id, label, bitmap, selected);
                nodes.add(node);
                return this;
            }

            public TreeModel build() {
                return new TreeModel(nodes);
            }
        }
    }

    /**
     * Depth is fixed by the factory used. Only header and category nodes can be collapsed or
     * expanded; setCollapsed leaves a leaf unchanged.
     */
    private static class TreeNode implements PoiItem {
        private final int id;
        private final int level;
        private final String label;
        private final Bitmap icon;
        private NodeType nodeType;
        private CheckState checkState;

        private enum NodeType {
            Collapsed, Expanded, Leaf
        }

        private TreeNode(int id, int level, String label) {
            this(id, level, label, null, NodeType.Collapsed, false);
        }

        private TreeNode(int id, int level, String label, Bitmap icon, boolean checked) {
            this(id, level, label, icon, NodeType.Leaf, checked);
        }

        private TreeNode(int id, int level, String label, Bitmap icon, NodeType type, boolean checked) {
            this.id = id;
            this.level = level;
            this.label = label;
            this.icon = icon;
            this.nodeType = type;
            checkState = (checked ? CheckState.Selected : CheckState.Deselected);
        }

        public static TreeNode category(int id, String label) {
            return new TreeNode(id, 1, label);
        }

        public static TreeNode poi(int id, String label, Bitmap icon, boolean checked) {
            return new TreeNode(id, 2, label, icon, checked);
        }

        public static TreeNode header(String label) {
            // The header's id Integer.MIN_VALUE matches the default entry's key and the group
            // expanded on first open.
            return new TreeNode(Integer.MIN_VALUE, 0, label);
        }

        private static NodeType nodeTypeFor(boolean collapsed) {
            return collapsed ? NodeType.Collapsed : NodeType.Expanded;
        }

        @Override
        public int getDepth() {
            return level;
        }

        @Override
        public void setCollapsed(boolean collapsed) {
            if (nodeType != NodeType.Leaf) {
                nodeType = nodeTypeFor(collapsed);
            }
        }

        @Override
        public boolean isCollapsed() {
            return nodeType == NodeType.Collapsed;
        }

        @Override
        public boolean isSelected() {
            return checkState == CheckState.Selected;
        }

        @Override
        public boolean isLeaf() {
            return nodeType == NodeType.Leaf;
        }

        @Override
        public boolean isIndeterminate() {
            return checkState == CheckState.Indeterminate;
        }

        @Override
        public Bitmap getIcon() {
            return icon;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return label;
        }

        @Override
        public CheckState getState() {
            return checkState;
        }

        public void setIndeterminate() {
            checkState = CheckState.Indeterminate;
        }

        public void setChecked(boolean checked) {
            checkState = (checked ? CheckState.Selected : CheckState.Deselected);
        }
    }

    private interface PoiItem extends SelectableItem {
        /**
         * PoiState parcels these constants by ordinal, so reordering them would change what saved
         * parcels mean.
         */
        enum CheckState {
            Selected, Deselected, Indeterminate
        }

        Bitmap getIcon();

        String getName();

        CheckState getState();

        boolean isIndeterminate();

        boolean isSelected();
    }

    /**
     * Holds the state loaded from preferences next to the current one. Only isChanged entries are
     * written back on OK.
     */
    private static class PoiState implements Parcelable {
        public static final Parcelable.Creator<PoiState> CREATOR = new Parcelable.Creator<PoiState>() {
            @Override
            public PoiState createFromParcel(Parcel source) {
                return new PoiState(source);
            }

            @Override
            public PoiState[] newArray(int size) {
                return new PoiState[size];
            }
        };
        String name;
        int id;
        PoiItem.CheckState initialState;
        PoiItem.CheckState state;

        PoiState(Parcel source) {
            // Fields are read in the order writeToParcel writes them: name, id, initial ordinal,
            // current ordinal.
            this(source.readString(), source.readInt(), PoiItem.CheckState.values()[source.readInt()]);
            state = PoiItem.CheckState.values()[source.readInt()];
        }

        PoiState(String name, int id, int state) {
            this(name, id, stateFromInt(state));
        }

        PoiState(String name, int id, PoiItem.CheckState state) {
            this.name = name;
            this.id = id;
            this.initialState = state;
            this.state = state;
        }

        /**
         * 1 maps to Selected and 0 to Deselected. Any other value, such as 2 or -1, maps to
         * Indeterminate.
         */
        private static PoiItem.CheckState stateFromInt(int state) {
            return state == 1 ? PoiItem.CheckState.Selected :
                    (state == 0 ? PoiItem.CheckState.Deselected :
                            PoiItem.CheckState.Indeterminate);
        }

        boolean isChanged() {
            return state != initialState;
        }

        int getId() {
            return id;
        }

        String getName() {
            return name;
        }

        PoiItem.CheckState getState() {
            return state;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        void setState(PoiItem.CheckState state) {
            this.state = state;
        }

        @Override
        public void writeToParcel(
                Parcel out,
                int flags) {
            out.writeString(name);
            out.writeInt(id);
            out.writeInt(initialState.ordinal());
            out.writeInt(state.ordinal());
        }
    }

    /**
     * Carries both state maps in one Bundle under the keys "poiState" and "catState", stored after
     * the superclass state.
     */
    private static class PoiSavedState extends Preference.BaseSavedState {
        public static final Parcelable.Creator<PoiSavedState> CREATOR = new Parcelable.Creator<PoiSavedState>() {
            @Override
            public PoiSavedState createFromParcel(Parcel source) {
                return new PoiSavedState(source);
            }

            @Override
            public PoiSavedState[] newArray(int size) {
                return new PoiSavedState[size];
            }
        };
        Bundle state;

        PoiSavedState(Parcel source) {
            super(source);
            // PoiState's class loader is needed so the sparse arrays inside the bundle can be
            // unparceled.
            state = source.readBundle(PoiState.class.getClassLoader());
        }

        PoiSavedState(
                Parcelable superState,
                SparseArray<PoiState> poiState,
                SparseArray<PoiState> categoryState
        ) {
            super(superState);
            state = new Bundle();
            state.putSparseParcelableArray("poiState", poiState);
            state.putSparseParcelableArray("catState", categoryState);
        }

        SparseArray<PoiState> getCategoryStates() {
            return state.getSparseParcelableArray("catState");
        }

        SparseArray<PoiState> getPoiStates() {
            return state.getSparseParcelableArray("poiState");
        }

        @Override
        public void writeToParcel(
                Parcel out,
                int flags) {
            super.writeToParcel(out, flags);
            // The bundle is written after the superclass state, the same order the parcel
            // constructor reads it in.
            state.writeToParcel(out, flags);
        }
    }
}
