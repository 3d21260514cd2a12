/*
 * Describes a tree node by depth, leaf status, collapsed state and id.
 */
package de.valrovik.lib.ui.list;

public interface SelectableItem
{
	int getDepth();
	void setCollapsed(boolean collapsed);
	boolean isCollapsed();
	boolean isLeaf();
	int getId();
}
