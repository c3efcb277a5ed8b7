package com.torrofen.printservice;

/**
 * An item with a label and a selection state, used in group lists.
 */
public interface Selectable {
	public String getLabel();
	public boolean isSelected();
}
