package com.torrofen.printservice;

import java.util.List;

/**
 * Collects spots and reports the ids of the selected ones.
 */
public interface SelectionList {
	
	public void add(Spot spot);
	
	public void clear();
	
	public List<String> getSelectedIds();
	
}
