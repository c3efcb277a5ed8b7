/*
 * Device-connection transport whose openStream reconnects on every call and returns the
 * connection's output stream unbuffered. getInputStream gives the same connection's input side.
 */
package com.torrofen.printservice.core.transport;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamTransport extends SessionTransport {
	
	public StreamTransport(String name, String uri) {
		super(name, uri);
	}

	public InputStream getInputStream() throws Exception {
		// Valid only after connect. connection is null before that.
		return connection.getInputStream();
	}
	
	@Override
	public void connect() throws Exception {
		super.connect();
	}
	
	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		try {
			connect();
		} catch (Exception e) {
			throw e;
		}
		return connection.getOutputStream();
	}
	
}
