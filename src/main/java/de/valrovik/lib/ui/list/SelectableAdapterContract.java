/*
 * Lists what a tree list adapter must offer: per-position lookup of items, views, ids, depth and
 * view types, expand and collapse by item id, and DataSetObserver registration.
 */
package de.valrovik.lib.ui.list;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface SelectableAdapterContract
{
	boolean isLeaf(int position);
	boolean areAllItemsEnabled();
	Object getGroupItem(int position);
	boolean isSelectable(int position);
	Object getLeafItem(int position);
	int getItemLevel(int position);
	View getGroupView(int position, boolean expanded, View convertView, ViewGroup parent);
	View getLeafView(int position, View convertView, ViewGroup parent);
	int getCount();
	int getItemViewType(int position);
	int getViewTypeCount();
	/**
	 * Takes an item id, not a position.
	 */
	void collapse(long id);
	boolean hasStableIds();
	void expand(long id);
	boolean isEmpty();
	long getLeafItemId(int position);
	long getGroupItemId(int position);
	void registerDataSetObserver(DataSetObserver observer);
	void unregisterDataSetObserver(DataSetObserver observer);
}
