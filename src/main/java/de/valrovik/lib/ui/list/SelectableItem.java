package de.valrovik.lib.ui.list;

public interface SelectableItem
{
	int getDepth();
	void setExpanded(boolean expanded);
	boolean isExpandable();
	boolean isLeaf();
	int getId();
}
