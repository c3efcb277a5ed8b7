/*
 * Transport that sends nowhere: openStream returns null, so callers get no stream to write to.
 * connect, disconnect and checkError do nothing and report no error.
 */
package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

public class NullTransport extends TransportBase {

	public NullTransport(String name, String uri) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		return null;
	}
	
	@Override
	public void connect() throws Exception {
		// do nothing
	}
	
	@Override
	public String checkError() throws Exception {
		return null;
	}

	@Override
	public void disconnect() throws Exception {
		// do nothing
	}

}
