package com.torrofen.printservice;

/**
 * An item with a name and a selection state, used in group lists.
 */
public interface Selectable {
	public String getName();
	public boolean isSelected();
}
