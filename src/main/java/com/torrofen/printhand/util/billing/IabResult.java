package com.torrofen.printhand.util.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponseCode()} and {@link #getMessage()}, respectively.
 */
public class IabResult {
	int responseCode;
	String message;
	
	/**
	 * Constructor
	 */
	public IabResult(int responseCode, String message) {
		this.responseCode = responseCode;
		if (message == null || message.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(responseCode);
		}
		else {
			this.message = message + " (response: " + IabHelper.getResponseDesc(responseCode) + ")";
		}
	}
	
	/** 
	 * Gets the associated response code
	 * 
	 * @return response code
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/** 
	 * Gets the message for error
	 * 
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/** 
	 * Returns whether the associated response code is success
	 */
	public boolean isSuccess() {
		return responseCode == 0;
	}

	/** 
	 * Returns whether the associated response code is failure
	 */
	public boolean isFailure() {
		return !isSuccess();
	}
	
	@Override 
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
