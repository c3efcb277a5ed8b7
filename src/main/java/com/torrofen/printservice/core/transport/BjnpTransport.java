/*
 * Sends print data through a BJNP client at the host and port parsed from the URI. openStream
 * builds a fresh client on each call. With reConnect it reconnects with a fixed 15 s timeout;
 * otherwise it connects with the configured timeout. It then returns the client's output stream.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.bjnp.BjnpClient;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

public class BjnpTransport extends TransportBase {
	
	BjnpClient client = null;
	
	public BjnpTransport(String name, String uri) {
		super(name, uri);
	}

	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		// connect relies on this field, so calling it before openStream has run finds client null.
		client = new BjnpClient();
		if (reConnect) {
			URL url = new URL(uri.replaceFirst("^bjnp", "http"));
			client.reconnect(new InetSocketAddress(url.getHost(), url.getPort()), 15000);
		} else {
			connect();
		}
		os = client.getOutputStream();
		return os;
	}
	
	@Override
	public void connect() throws Exception {
		URL url = new URL(uri.replaceFirst("^bjnp", "http"));
		client.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrintersManager.getConfig().getInt("timeout_bjnp_connect"));
	}
	
	@Override
	public void disconnect() throws Exception {
		if (os != null) os.close();
		if (client != null) client.close();
	}
	
	@Override
	public String checkError() throws Exception {
		return null;
	}

}
