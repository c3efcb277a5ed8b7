package com.torrofen.printservice;

import java.util.List;

/**
 * A ResultCallback that supplies a printer id and receives loaded spots.
 */
public interface ProfileCallback extends ResultCallback {

	public String getPrinterId();
	
	public void onSpotsLoaded(List<Spot> spots);

}
