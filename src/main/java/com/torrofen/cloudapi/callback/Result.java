package com.torrofen.cloudapi.callback;

/**
 * How an operation ended, reported once through Callback.onResult.
 */
public enum Result {
	OK,
	ERROR,
	CANCEL
}
