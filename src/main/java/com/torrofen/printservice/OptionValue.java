/*
 * A comparable option choice that has a key and a display label.
 */
package com.torrofen.printservice;

public interface OptionValue extends Comparable {

	public String getKey();

	public String getLabel();

}
