package com.torrofen.printservice;

import java.util.List;

/**
 * Collects spots and reports the names of the chosen ones.
 */
public interface SelectionList {
	
	public void add(Spot spot);
	
	public void clear();
	
	public List<String> getItems();
	
}
