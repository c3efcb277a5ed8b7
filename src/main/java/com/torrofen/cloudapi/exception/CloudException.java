package com.torrofen.cloudapi.exception;

/**
 * A failure of a cloud operation, handed to Callback.onError.
 */
public class CloudException extends Exception {

	public CloudException(String message) {
		super(message);
	}

	public CloudException(Throwable cause) {
		super(cause);
	}

}
