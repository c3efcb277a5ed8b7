/*
 * Accepts print data and drops it: openStream hands out a new stream whose writes do nothing, and
 * the other transport methods do no work.
 */
package com.torrofen.printservice.core.transport;

import java.io.IOException;
import java.io.OutputStream;

public class NullTransport2 extends TransportBase {
	
	public NullTransport2(String name, String uri) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean keepConnection) throws Exception {
		os = new DiscardStream();
		return os;
	}

	@Override
	public void connect() throws Exception {
	}

	@Override
	public String checkError() throws Exception {
		return null;
	}

	@Override
	public void disconnect() throws Exception {
	}

	/**
	 * Only the single-byte write is overridden; OutputStream's array writes pass each byte through
	 * it, so those bytes are dropped too.
	 */
	private class DiscardStream extends OutputStream {

		@Override
		public void write(int oneByte) throws IOException {
		}

	}

}
