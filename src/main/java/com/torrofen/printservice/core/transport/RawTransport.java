/*
 * Sends raw print data over a TCP socket to the host and port parsed from the URI, after its "pdl"
 * scheme is swapped for "http". openStream makes a new socket on each call and wraps its output in
 * a buffer. checkError half-closes the socket and reads the reply until end of stream or a 1 s
 * timeout.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class RawTransport extends TransportBase {
	private Socket s = null;
	
	public RawTransport(String name, String uri) {
		super(name, uri);
	}
	
	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		s = new Socket();
		connect();
		os = new BufferedOutputStream(s.getOutputStream());
		return os;
	}
	
	@Override
	public void connect() throws Exception {
		URL url = new URL(uri.replaceFirst("^pdl", "http"));
		s.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrintersManager.getConfig().getInt("timeout_raw"));
		s.setSoTimeout(PrintersManager.getConfig().getInt("timeout_raw"));
	}

	@Override
	public void disconnect() throws Exception {
		if (os != null) os.close();
		if (s != null) s.close();
	}
	
	@Override
	public String checkError() throws Exception {
		if (s != null) {
			String error = "";
			s.setSoTimeout(1000);
			
			InputStream is = s.getInputStream();
			s.shutdownOutput();
			
			byte[] buf = new byte[4096];
     		int count;
     		try {
	     		while ( (count = is.read(buf)) != -1 ) {
	     			error += new String(buf, 0, count);
	     		}
     		} catch (SocketTimeoutException e) {}

			// An empty reply, or one starting with a zero byte, means success. A single byte 1
			// yields "Error: Result code 1", and longer replies are returned as text.
			if (error.length() > 0 && error.getBytes()[0] != 0) {
				return "Error: " + (error.length() == 1 ? "Result code " + error.getBytes()[0] : error);
			}
		}
		return null;
	}
}
