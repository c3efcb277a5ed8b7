/*
 * Something that can be started with a single call.
 */
package com.torrofen.printservice;

public interface Startable {

	public void start();

}
