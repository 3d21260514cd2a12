package de.valrovik.lib.ui.list;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Base of the adapters shown by a TreeView: keeps the observers and tells them when the
 * visible rows of the tree have changed.
 */
public abstract class TreeListAdapter implements SelectableAdapterContract
{
	private final DataSetObservable mObservable = new DataSetObservable();

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isSelectable(int position)
	{
		return true;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isEmpty()
	{
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		mObservable.unregisterObserver(observer);
	}

	public void notifyTreeChanged()
	{
		mObservable.notifyChanged();
	}
}
