/*
 * Sends print data through a ProxySocket and builds a fresh socket and handshake on every
 * openStream call. The constructor connects once but only reports a failure, so the socket may be
 * null afterwards. reconnect closes any open socket before building the next one. disconnect
 * closes the stream, which flushes its last block, and then the socket.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class ProxyTransport extends TransportBase {
	
	private Socket socket = null;

	public ProxyTransport(String name, String uri) {
		super(name, uri);
		try {
			reconnect();
		} catch (Exception e) {
			PrintersManager.reportException(e);
			e.printStackTrace();
		}
	}
	
	private void reconnect() throws Exception {
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				PrintersManager.reportException(e);
				e.printStackTrace();
			}
		}
		socket = new ProxySocket(this);
	}

	@Override
	public void connect() throws Exception {
	}

	@Override
	public OutputStream openStream(boolean keepConnection) throws Exception {
		// Each call replaces the socket, so a stream returned by an earlier call belongs to a
		// closed socket.
		reconnect();
		os = socket.getOutputStream();
		return os;
	}

	@Override
	public String checkError() throws Exception {
		return null;
	}

	@Override
	public void disconnect() throws Exception {
		if (os != null) {
			os.close();
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

}
