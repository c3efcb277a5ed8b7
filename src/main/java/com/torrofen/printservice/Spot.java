/*
 * Describes a spot by its id, name and address.
 */
package com.torrofen.printservice;

public interface Spot {

	public String getId();
	
	public String getName();
	
	public String getAddress();
	
}
