/*
 * Submits a job over LPD on a TCP socket. connect sends the queue name from the URL path, a fixed
 * control file and a data file header of size zero, and checks for a zero acknowledgement byte
 * after each step. The caller then writes the document into the buffered socket stream from
 * openStream. checkError afterwards half-closes the socket and reads whatever the server sends
 * back.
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

public class LpdTransport extends TransportBase {
	Socket s = null;

	public LpdTransport(String name, String uri) {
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
		// The scheme is swapped for "http" so java.net.URL can parse host, port and path. The URI
		// needs an explicit port, since getPort returns -1 otherwise.
		URL url = new URL(uri.replaceFirst("^lpd", "http"));
		s.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrintersManager.getConfig().getInt("timeout_lpd"));
		s.setSoTimeout(PrintersManager.getConfig().getInt("timeout_lpd"));
		
		OutputStream os = s.getOutputStream();
		os.write( 0x02 );
		os.write( (url.getPath().substring(1) + "\n").getBytes() );
		os.flush();
		InputStream is = s.getInputStream();
		int status = is.read();
		if (status != 0) {
			throw new Exception("Error: LPD error " + status);
		}
		String ctlf = "";
		ctlf += "HANDROID\n";
		ctlf += "PANDROID\n";
		ctlf += "JFROMANDROID\n";
		ctlf += "ldfA001ANDROID\n";
		ctlf += "UdfA001ANDROID\n";
		ctlf += "NFROMANDROID\n";
		
		os.write( 0x02 );
		// The six lines above total 74 characters, so this sends "74 cfA001ANDROID".
		os.write( (ctlf.length() + " cfA001ANDROID\n").getBytes() );
		os.flush();
		status = is.read();
		if (status != 0) {
			throw new Exception("Error: LPD error " + status);
		}
		
		os.write( ctlf.getBytes() );
		os.write( 0x00 );
		os.flush();
		status = is.read();
		if (status != 0) {
			throw new Exception("Error: LPD error " + status);
		}
		
		os.write( 0x03 );
		os.write( ("0 dfA" + "001" + "ANDROID\n").getBytes() );
		os.flush();
		status = is.read();
		if (status != 0) {
			throw new Exception("Error: LPD error " + status);
		}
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
			// Shutting down output marks the end of the data; the read loop then stops at end of
			// stream or after the 1 s timeout.
			s.shutdownOutput();
			
			byte[] buf = new byte[4096];
     		int count;
     		try {
	     		while ( (count = is.read(buf)) != -1 ) {
	     			error += new String(buf, 0, count);
	     		}
     		} catch (SocketTimeoutException e) {
     		}

			if (error.length() > 0 && error.getBytes()[0] != 0) {
				return "Error: " + (error.length() == 1 ? "Result code " + error.getBytes()[0] : error);
			}
		}
		return null;
	}

}
