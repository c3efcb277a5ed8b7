/*
 * Detail codes for a job outcome, each carrying a message that starts empty; because enum
 * constants are single shared instances, a message set on one is seen everywhere that constant is
 * used.
 */
package com.torrofen.intentapi;

public enum ResultType {
	
	OK, CANCEL, EMPTY, ERROR_EXCEPTION, ERROR_ETHERNET, ERROR_BLUETOOTH, ERROR_CLOUD, ERROR_CLOUD_AUTHORIZATION_FAILED, ERROR_SMB, ERROR_TRANSPORT, ERROR_DRIVER, ERROR_LIBRARY_PACK_NOT_INSTALLED, ERROR_LIBRARY_PACK_INSTALLATION, ERROR_INTERNAL, ERROR_UNAUTHORIZED, ERROR_PRINTER_UNSUPPORTED, ERROR_PRINTER_NOT_INSTALLED, ERROR_PRINTER_OFF_NETWORK_UNREACHABLE, ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE, ERROR_FREE_VERSION, ERROR_LICENSE_CHECK, ERROR_PASSWORD, ERROR_NOT_ACTIVITY;

	private String message = "";
	
	public void setMessage(String message) {
		// A null message is ignored, so the previous text stays in place.
		if (message != null) {
			this.message = message;
		}
	}
	
	public String getMessage() {
		switch (this) {
			// OK always reports "OK" whatever message was set.
			case OK:
				return "OK";
			default:
				return this.message;
		}
	}
	
}
