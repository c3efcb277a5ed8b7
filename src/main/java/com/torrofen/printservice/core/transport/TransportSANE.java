/*
 * Opens a scanner through the native SANE binding rather than giving a print stream, so openStream
 * always returns null. connect opens the device named by the URI minus its first seven characters
 * and throws SaneOpenErrorException on a negative handle.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.core.scan.SaneNative;

import java.io.OutputStream;

public class TransportSANE extends TransportBase {
	private int handle = -1;

	public TransportSANE(String name, String uri) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		return null;
	}
	
	@Override
	public void connect() throws Exception {
		handle = SaneNative.open(uri.substring(7));
		if (handle < 0) {
			throw new SaneOpenErrorException();
		}
	}

	@Override
	public void disconnect() throws Exception {
		if (handle >= 0) {
			SaneNative.close(handle);
		}
	}
	
	@Override
	public String checkError() throws Exception {
		return null;
	}
	
	class SaneOpenErrorException extends Exception {
		private static final long serialVersionUID = 1L;
	}

}
