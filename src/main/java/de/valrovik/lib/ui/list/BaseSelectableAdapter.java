/*
 * Adapts an ExpandableItemList to TreeListAdapter by mapping each position to the list's visible
 * item at that index. Depth, leaf status and ids come from the SelectableItem. Expand and collapse
 * change the list's visibility and then call notifyTreeChanged so the tree view refreshes.
 */
package de.valrovik.lib.ui.list;

public abstract class BaseSelectableAdapter<T extends SelectableItem> extends TreeListAdapter
{
	private final ExpandableItemList<T> mList;

	public BaseSelectableAdapter(ExpandableItemList<T> list)
	{
		mList = list;
	}

	@Override
	public boolean isLeaf(int position)
	{
		// Positions count only visible items, so they shift whenever a group is expanded or
		// collapsed.
		return mList.getItemAt(position).isLeaf();
	}

	@Override
	public Object getGroupItem(int position)
	{
		return mList.getItemAt(position);
	}

	@Override
	public Object getLeafItem(int position)
	{
		return mList.getItemAt(position);
	}

	@Override
	public int getItemLevel(int position)
	{
		return mList.getItemAt(position).getDepth();
	}

	@Override
	public int getCount()
	{
		return mList.getVisibleCount();
	}

	@Override
	public void collapse(long id)
	{
		mList.collapse(id);
		notifyTreeChanged();
	}

	@Override
	public void expand(long id)
	{
		mList.expand(id);
		notifyTreeChanged();
	}

	@Override
	public long getLeafItemId(int position)
	{
		return mList.getItemAt(position).getId();
	}

	@Override
	public long getGroupItemId(int position)
	{
		return mList.getItemAt(position).getId();
	}

	public T getTypedItem(int position)
	{
		return mList.getItemAt(position);
	}

	public T getSelectableItem(int position)
	{
		return mList.getItemAt(position);
	}

	public T getTypedElement(int position)
	{
		return mList.getItemAt(position);
	}
}
