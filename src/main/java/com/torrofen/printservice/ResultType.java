package com.torrofen.printservice;

/**
 * Why a Result failed. The constants that the intent API also knows keep its names, since
 * PrintHandService maps between the two by name.
 */
public enum ResultType {

	OK, CANCEL, EMPTY, ERROR_ETHERNET, ERROR_BLUETOOTH, ERROR_WIFIDIRECT, ERROR_WIFIDIRECT_DISABLED, ERROR_CLOUD, ERROR_CLOUD_AUTHORIZATION_FAILED, ERROR_SMB, ERROR_BUSINESS_PRINTERS, ERROR_NO_CONNECTION, ERROR_TRANSPORT, ERROR_DRIVER, ERROR_LIBRARY_PACK_NOT_INSTALLED, ERROR_LIBRARY_PACK_INSTALLATION, ERROR_INTERNAL, ERROR_UNAUTHORIZED, ERROR_PRINTER_UNSUPPORTED, ERROR_PRINTER_OFF_NETWORK_UNREACHABLE, ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE, ERROR_SCANNING, ERROR_N5_PRINTER_NOT_READY;

	/**
	 * Shared by every holder of this constant; setMessage ignores null, keeping the previous
	 * message.
	 */
	private String message = "";

	public void setMessage(String message) {
		if (message != null) {
			this.message = message;
		}
	}

	/**
	 * The detail a job reports, such as a job code; empty when there is none.
	 */
	public String getMessage() {
		return this.message;
	}

}
