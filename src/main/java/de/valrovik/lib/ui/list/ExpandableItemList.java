package de.valrovik.lib.ui.list;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat tree stored in pre-order, where each child follows its parent with a greater depth. Visible
 * positions map to raw indices and skip every entry below a collapsed group.
 */
public class ExpandableItemList<T extends SelectableItem>
{
	private final List<T> mItems;
	// positions in mItems of the currently visible entries
	private final int[] mVisibleIndices;
	private int mVisibleCount;
	private boolean mIsUpdating;

	protected ExpandableItemList(List<T> items)
	{
		mItems = items;
		// Sized for the case where every entry is visible. The array never grows, so the item list
		// must not gain entries after construction.
		mVisibleIndices = new int[items.size()];
		mVisibleCount = 0;
		mIsUpdating = false;
		rebuildVisibleIndices();
	}

	private SelectableItem findGroupById(long id)
	{
		for(T item : mItems) {
			// Leaves sharing the id are skipped, and the first matching group wins.
			if((item.getId() == id) && !item.isLeaf()) {
				return item;
			}
		}
		return null;
	}

	private void rebuildVisibleIndices()
	{
		mVisibleCount = 0;
		boolean anyCollapsed = false;
		int collapsedLevel = 0;

		for(int index = 0; index < mItems.size(); index++) {
			SelectableItem item = mItems.get(index);

			// check if we have to reset if we left the collapsed levels
			if(anyCollapsed && (item.getDepth() <= collapsedLevel)) {
				anyCollapsed = false;
			}

			// check if item is hidden by one of its parents
			if(! anyCollapsed ) {
				// new visible entry found
				mVisibleIndices[mVisibleCount] = index;
				mVisibleCount++;

				// check if entry is a collapsed parent item
				// parent will also be found if it precedes the child entries
				if(!item.isLeaf() && item.isCollapsed()) {
					anyCollapsed = true;
					collapsedLevel = item.getDepth();
				}
			}
		}
	}

	private void updateExpansion(long id, boolean collapse)
	{
		// handle recursive call from adapter
		if(mIsUpdating) {
			return;
		}

		mIsUpdating = true;
		SelectableItem item = findGroupById(id);

		// An unknown id, or a request matching the current state, leaves the visible list
		// untouched.
		if((item != null) && (item.isCollapsed() != collapse)) {
			item.setCollapsed(collapse);
			rebuildVisibleIndices();
		}
		mIsUpdating = false;
	}

	public void expand(long id)
	{
		updateExpansion(id, false);
	}

	public void collapse(long id)
	{
		updateExpansion(id, true);
	}

	protected int getRawIndex(int index)
	{
		// index counts visible entries and must stay below getVisibleCount(); slots beyond that
		// hold stale raw indices.
		return mVisibleIndices[index];
	}

	public T getItemAt(int index)
	{
		return mItems.get(mVisibleIndices[index]);
	}

	public int getVisibleCount()
	{
		return mVisibleCount;
	}

	public static class Builder<T extends SelectableItem>
	{
		private final List<T> mItems;

		public Builder()
		{
			mItems = new ArrayList<>();
		}

		public Builder<T> add(T item)
		{
			mItems.add(item);
			return this;
		}

		public ExpandableItemList<T> build()
		{
			return new ExpandableItemList<>(mItems);
		}
	}
}
