/*
 * Declares one callback, onError, that receives a Throwable to be handled.
 */
package com.torrofen.printhandutils;

public interface ErrorHandler {

	void onError(Throwable throwable);

}
