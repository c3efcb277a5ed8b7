/*
 * Receives errors, either alone or with a message.
 */
package com.torrofen.printservice;

public interface ErrorHandler {

	public void onError(Throwable e);

	public void onError(Throwable e, String message);

}
