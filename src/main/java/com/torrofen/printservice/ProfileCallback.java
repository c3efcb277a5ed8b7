package com.torrofen.printservice;

import java.util.List;

/**
 * A ResultCallback that supplies a token and receives loaded spots.
 */
public interface ProfileCallback extends ResultCallback {

	public String getToken();
	
	public void onSpotsLoaded(List<Spot> spots);

}
