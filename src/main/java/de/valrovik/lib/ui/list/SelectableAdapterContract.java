package de.valrovik.lib.ui.list;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface SelectableAdapterContract
{
	boolean isItemEnabled(int position);
	boolean areAllItemsEnabled();
	Object getListItem(int position);
	boolean isSelectable(int position);
	Object getRawItem(int position);
	int getItemLevel(int position);
	View getView(int position, boolean hasFocus, View convertView, ViewGroup parent);
	View getDropDownItemView(int position, View convertView, ViewGroup parent);
	int getCount();
	int getItemViewType(int position);
	int getViewTypeCount();
	void collapse(long id);
	boolean hasStableIds();
	void expand(long id);
	boolean isEmpty();
	long getListItemId(int position);
	long getStableItemId(int position);
	void registerDataSetObserver(DataSetObserver observer);
	void unregisterDataSetObserver(DataSetObserver observer);
}
