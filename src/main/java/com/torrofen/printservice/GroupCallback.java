/*
 * Receives groups mapped to their selectable items, plus a load signal.
 */
package com.torrofen.printservice;

import java.util.LinkedHashMap;
import java.util.List;

public interface GroupCallback {

	public void onGroupsLoaded(LinkedHashMap<Group, List<Selectable>> groups);
	
	public void onLoad();
}
