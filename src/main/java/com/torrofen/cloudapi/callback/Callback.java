/*
 * Receives the outcome of an asynchronous cloud operation: errors and a final result.
 */
package com.torrofen.cloudapi.callback;

import com.torrofen.cloudapi.exception.CloudException;

public interface Callback {

	public void onError(Error error, CloudException exception);
	public void onResult(Result result);

}
