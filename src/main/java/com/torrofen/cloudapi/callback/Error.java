package com.torrofen.cloudapi.callback;

/**
 * Kind of failure reported through Callback.onError.
 */
public enum Error {
	/** The service refused the authorization (HTTP 401). */
	AUTH,
	/** Too many requests (HTTP 429). */
	MANY_REQUESTS,
	/** The service failed (HTTP 5xx). */
	SERVER,
	/** Any other failure. */
	ERROR
}
