/*
 * Shows a tree of groups and leaves in a ListView by wrapping a SelectableAdapterContract in an
 * inner adapter, which indents each row by its level and draws an expand indicator for groups. The
 * view owns the set of expanded group ids. expandGroup and collapseGroup update that set, then the
 * matching listener, then the tree adapter, which is expected to change its rows and notify
 * observers. Clicks on groups toggle their expansion and clicks on leaves go to the leaf listener.
 * The expanded ids survive instance-state saving through SavedState.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StyleableRes;

import de.valrovik.lib.ui.list.SelectableAdapterContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TreeView extends ListView {

    /**
     * Stateless, so one instance fills every listener slot of every TreeView and keeps them from
     * ever being null.
     */
    private static final NoOpTreeListener noOpListener = new NoOpTreeListener();
    /**
     * Holds the ids that the adapter's getGroupItemId returns, since both click handling and the
     * row indicator look ids up through getItemId.
     */
    private final Set<Long> expandedIds;
    private final int levelIndent;
    private OnLeafClickedListener leafClickedListener;
    private OnGroupClickedListener groupClickedListener;
    private OnGroupCollapseListener groupCollapseListener;
    private OnGroupExpandListener groupExpandListener;
    private SelectableAdapterContract treeAdapter;

    public TreeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TreeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        expandedIds = new HashSet<>();
        groupExpandListener = noOpListener;
        groupCollapseListener = noOpListener;
        groupClickedListener = noOpListener;
        leafClickedListener = noOpListener;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableRes.TreeView, defStyle, 0);
        // The default indent is 8 dp converted to pixels, e.g. 16 px at density 2.0; a levelIndent
        // attribute in the style or layout overrides it.
        levelIndent = attributes.getDimensionPixelOffset(StyleableRes.TreeView_levelIndent, (int) (8 * dm.density));
        attributes.recycle();
    }

    public int getLevelIndent() {
        return levelIndent;
    }

    public boolean isGroupExpanded(long id) {
        return expandedIds.contains(id);
    }

    /**
     * Returns false and notifies nobody if the id is already expanded. Otherwise the set is
     * updated before the listener runs, so isGroupExpanded already answers true inside the
     * callback.
     */
    public boolean expandGroup(long id) {
        if (isGroupExpanded(id)) {
            return false;
        }
        expandedIds.add(id);
        groupExpandListener.onGroupExpand(id);
        // With no adapter set, only the id set and the listener are updated.
        if (treeAdapter != null) {
            treeAdapter.expand(id);
        }
        return true;
    }

    /**
     * Mirror of expandGroup: returns false with no callbacks when the id is not expanded.
     */
    public boolean collapseGroup(long id) {
        if (isGroupExpanded(id)) {
            expandedIds.remove(id);
            groupCollapseListener.onGroupCollapse(id);
            if (treeAdapter != null) {
                treeAdapter.collapse(id);
            }
            return true;
        }
        return false;
    }

    public void setOnLeafClickedListener(OnLeafClickedListener listener) {
        // Passing null restores the shared no-op listener rather than storing null; the other
        // three setters do the same.
        leafClickedListener = (listener == null) ? noOpListener : listener;
    }

    public OnLeafClickedListener getOnLeafClickedListener() {
        return leafClickedListener;
    }

    public void setOnGroupClickedListener(OnGroupClickedListener listener) {
        groupClickedListener = (listener == null) ? noOpListener : listener;
    }

    public OnGroupClickedListener getOnGroupClickedListener() {
        return groupClickedListener;
    }

    public void setOnGroupCollapseListener(OnGroupCollapseListener listener) {
        groupCollapseListener = (listener == null) ? noOpListener : listener;
    }

    public OnGroupCollapseListener getOnGroupCollapseListener() {
        return groupCollapseListener;
    }

    public void setOnGroupExpandListener(OnGroupExpandListener listener) {
        groupExpandListener = (listener == null) ? noOpListener : listener;
    }

    public OnGroupExpandListener getOnGroupExpandListener() {
        return groupExpandListener;
    }

    /**
     * The tree adapter is kept for click handling, while the list itself gets the wrapping
     * TreeViewAdapter; null clears both.
     */
    public void setAdapter(SelectableAdapterContract adapter) {
        treeAdapter = adapter;
        if (adapter == null) {
            super.setAdapter(null);
        } else {
            super.setAdapter(new TreeViewAdapter(adapter, this));
        }
    }

    public SelectableAdapterContract getTreeAdapter() {
        return treeAdapter;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; any other state, including a subclass, goes
        // straight to the base class.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        } else {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            // Expansion is replayed through expandGroup, so listeners and the adapter receive an
            // expand call for every saved id not already expanded.
            for (long id : savedState.getExpandedIds()) {
                expandGroup(id);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The live id set is handed over, and it is copied into a list only when the state is
        // written to a parcel.
        return new SavedState(superState, expandedIds);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled = false;
        // An adapter must be set; the tree adapter decides from the position whether the row is a
        // leaf or a group.
        if (treeAdapter.isLeaf(position)) {
            // Leaf
            handled |= leafClickedListener.onLeafClicked(this, view, position, id);
        } else {
            // Group
            if (isGroupExpanded(id)) {
                collapseGroup(id);
            } else {
                expandGroup(id);
            }
            // The group listener runs after the toggle, so it sees the new expansion state.
            handled |= groupClickedListener.onGroupClicked(this, view, position, id);
        }
        // The non-short-circuit | keeps the base call, and with it any OnItemClickListener,
        // running even when a tree listener already handled the click.
        return handled | super.performItemClick(view, position, id);
    }

    public interface OnLeafClickedListener {
        boolean onLeafClicked(TreeView listView, View view, int position, long id);
    }

    public interface OnGroupClickedListener {
        boolean onGroupClicked(TreeView listView, View view, int position, long id);
    }

    public interface OnGroupCollapseListener {
        void onGroupCollapse(long id);
    }

    public interface OnGroupExpandListener {
        void onGroupExpand(long id);
    }

    /**
     * Stores the expanded ids on top of the ListView's own state; the parcel holds them as a list
     * written after the superclass data and read back in the same order.
     */
    private static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {

                @Override
                public SavedState createFromParcel(Parcel source) {
                    return new SavedState(source);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
        private final Set<Long> expandedIds;

        public SavedState(Parcel source) {
            super(source);
            expandedIds = new HashSet<>(source.readArrayList(Long.class.getClassLoader()));
        }

        public SavedState(Parcelable superState, Set<Long> expandedIds) {
            super(superState);
            this.expandedIds = expandedIds;
        }

        Set<Long> getExpandedIds() {
            return expandedIds;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeList(new ArrayList<>(expandedIds));
        }
    }

    private static class NoOpTreeListener
        implements OnGroupCollapseListener,
            OnGroupExpandListener,
            OnGroupClickedListener,
            OnLeafClickedListener {

        @Override
        public boolean onLeafClicked(TreeView listView, View view, int position, long id) {
            return false;
        }

        @Override
        public boolean onGroupClicked(TreeView listView, View view, int position, long id) {
            return false;
        }

        @Override
        public void onGroupCollapse(long id) {}

        @Override
        public void onGroupExpand(long id) {}
    }

    /**
     * Presents the tree adapter as a flat ListAdapter. Every row is a shared frame holding an
     * indicator and a content container, into which the tree adapter's own view is placed.
     */
    private static class TreeViewAdapter extends BaseAdapter {

        /**
         * Drawable state sets for the indicator: state_expanded for open groups, an empty set for
         * closed ones.
         */
        private static final int[] EXPANDED_STATE = new int[]{
            android.R.attr.state_expanded
        };
        private static final int[] EMPTY_STATE = new int[]{
        };

        private final SelectableAdapterContract treeAdapter;
        private final TreeView treeView;

        private class RowHolder {
            ViewGroup content;
            ImageView indicator;
        }

        public TreeViewAdapter(SelectableAdapterContract treeAdapter, TreeView treeView) {
            this.treeAdapter = treeAdapter;
            this.treeView = treeView;
        }

        /**
         * Observers are registered on the tree adapter itself, so its data-change notifications
         * refresh the list directly.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            treeAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            treeAdapter.unregisterDataSetObserver(observer);
        }

        private int indentFor(int position) {
            // Left padding in pixels, e.g. level 2 with a 16 px indent gives 32 px.
            return treeAdapter.getItemLevel(position) * treeView.getLevelIndent();
        }

        private View createRowView(Context context, ViewGroup parent) {
            View row =
                LayoutInflater.from(context).inflate(LayoutRes.row_tree_base, parent, false);
            RowHolder holder = new RowHolder();
            holder.indicator = row.findViewById(IdRes.indicator);
            holder.content = row.findViewById(IdRes.content);
            row.setTag(holder);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return treeAdapter.areAllItemsEnabled();
        }

        @Override
        public int getCount() {
            return treeAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return treeAdapter.isLeaf(position)
                    ? treeAdapter.getLeafItem(position)
                    : treeAdapter.getGroupItem(position);
        }

        @Override
        public long getItemId(int position) {
            return treeAdapter.isLeaf(position)
                    ? treeAdapter.getLeafItemId(position)
                    : treeAdapter.getGroupItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return treeAdapter.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createRowView(treeView.getContext(), parent);
            }
            RowHolder holder = (RowHolder) convertView.getTag();
            // The previous content child is handed to the tree adapter as its convertView; because
            // view types are delegated too, a recycled row carries content of the same type.
            View oldContent = (holder.content.getChildCount() == 0)
                    ? null
                    : holder.content.getChildAt(0);
            // Cleared before new content is added, so a row never holds more than one child; a
            // null result leaves the container empty.
            holder.content.removeAllViews();

            View rowContent;
            if (treeAdapter.isLeaf(position)) {
                // Leaf
                holder.indicator.setVisibility(View.GONE);
                rowContent = treeAdapter.getLeafView(position, oldContent, parent);
            } else {
                // Group
                boolean isExpanded = treeView.isGroupExpanded(getItemId(position));
                // The expansion state comes from the view's id set, looked up with the same id
                // that getItemId reports for clicks.
                holder.indicator.setVisibility(View.VISIBLE);
                holder.indicator.setImageState(
                        isExpanded ? EXPANDED_STATE : EMPTY_STATE, false);
                rowContent = treeAdapter.getGroupView(position, isExpanded, oldContent, parent);
            }
            if (rowContent != null) {
                holder.content.addView(rowContent);
            }
            // Rebuilt on every bind, so a recycled row never keeps the indent of its previous
            // position.
            convertView.setPadding(indentFor(position), 0, 0, 0);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return treeAdapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return treeAdapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return treeAdapter.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            // Groups are always enabled so they can be clicked to toggle; leaves are enabled only
            // when the tree adapter marks them selectable.
            return !treeAdapter.isLeaf(position) || treeAdapter.isSelectable(position);
        }
    }
}
