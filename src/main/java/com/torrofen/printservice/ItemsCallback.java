/*
 * Receives the loaded driver items, plus a signal when loading starts.
 */
package com.torrofen.printservice;

import com.torrofen.printservice.util.DriverItem;

import java.util.List;

public interface ItemsCallback {

	public void onItemsLoaded(List<DriverItem> items);

	public void onStart();
}
