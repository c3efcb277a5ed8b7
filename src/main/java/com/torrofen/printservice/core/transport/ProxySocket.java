/*
 * Opens a TCP connection for ProxyTransport and runs a fixed handshake before exposing a buffered
 * data stream. The constructor reads a device id and a session id from the transport uri and
 * connects with the configured timeout. It then exchanges key material and a decrypted challenge,
 * announces itself and opens the device channel, checking each reply and throwing IOException on
 * any mismatch or early end of stream. getOutputStream returns a ProxyOutputStream that writes
 * through the package-visible socket fields. close sends a release message for the device before
 * closing the socket.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.util.RsaCipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

class ProxySocket extends Socket {
	
	final ProxyTransport transport;
	
	int deviceId;
	int sessionId;
	
	/**
	 * Package-visible so ProxyOutputStream can write blocks and read replies on the raw
	 * connection.
	 */
	Socket socket;
	OutputStream socketOut;
	InputStream socketIn;
	
	private OutputStream dataOut;

	ProxySocket (ProxyTransport transport) throws IOException, Error, RuntimeException {
		super();
		this.transport = transport;
		URL url = new URL(this.transport.uri.replaceAll("", "http"));
		// A path such as /12/34 gives deviceId 12 and sessionId 34; fewer segments or non-numeric
		// ones throw.
		String[] tmp1 = url.getPath().substring(1).split("/");
		deviceId = Integer.parseInt(tmp1[0]);
		sessionId = Integer.parseInt(tmp1[1]);
		socket = new Socket();
		socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrintersManager.getConfig().getInt("timeout_tpl"));
		socket.setSoTimeout(PrintersManager.getConfig().getInt("timeout_tpl"));
		socketOut = socket.getOutputStream();
		socketIn = socket.getInputStream();
		RsaCipher rsa = new RsaCipher();
		rsa.setKey(new byte[] {});
		byte[] valueN = new byte[]{};
		socketOut.write(valueN);
		byte[] valueE = new byte[16];
		socketOut.write(valueE);
		socketOut.flush();
		int i = 0;
		int r = 0;
		// These 16 bytes are discarded; only their count is checked, and an early end of stream
		// fails the handshake.
		for (; i < 16; i++) {
			r = socketIn.read();
			if (r == -1) {
				break;
			}
		}
		if (i != 16) {
			throw new IOException();
		}
		byte[] chiperMessage = new byte[16];
		for (i = 0; i < 16; i++) {
			r = socketIn.read();
			if (r == -1) {
				break;
			}
			chiperMessage[i] = (byte) r;
		}
		if (i != 16) {
			throw new IOException();
		}
		byte[] message = rsa.decrypt(chiperMessage);
		socketOut.write(message);
		socketOut.flush();
		socketOut.write(new byte[] {});
		socketOut.write("ANDROID".getBytes());
		socketOut.write(new byte[] {});
		socketOut.flush();
		boolean timeOutReached = false;
		// drain the server's reply; after the first byte only wait briefly for more
		try {
			while ((r = socketIn.read()) != -1) {
				if (!timeOutReached) {
					socket.setSoTimeout(500);
					timeOutReached = true;
				}
			}
		} catch (SocketTimeoutException e) {
		}
		// A read timeout ends the drain normally; only end of stream fails the handshake.
		if (r == -1) {
			throw new IOException();
		}
		socket.setSoTimeout(PrintersManager.getConfig().getInt("timeout_tpl"));
		// Opens the channel for deviceId. The reply must start with 9 and the device id, followed
		// by a 16-bit length sent low byte first.
		socketOut.write(new byte[] { 0x06, (byte) deviceId, 0x06 });
		socketOut.flush();
		if (socketIn.read() != 9) {
			throw new IOException();
		}
		if (socketIn.read() != deviceId) {
			throw new IOException();
		}
		int dataLength = 0;
		r = socketIn.read();
		if (r == -1) {
			throw new IOException();
		}
		// Low byte first: bytes 0x10 then 0x01 give a length of 272, so 4 + 272 further bytes are
		// read and skipped.
		dataLength = dataLength | (r & 0xFF);
		r = socketIn.read();
		if (r == -1) {
			throw new IOException();
		}
		dataLength = dataLength | ((r & 0xFF) << 8);
		for (i = 0; i < 4 + dataLength; i++) {
			if (socketIn.read() == -1) {
				throw new IOException();
			}
		}
		// A closing sequence of 8, the device id and 1 must arrive before the data stream is
		// created.
		if (socketIn.read() != 8) {
			throw new IOException();
		}
		if (socketIn.read() != deviceId) {
			throw new IOException();
		}
		if (socketIn.read() != 1) {
			throw new IOException();
		}
		dataOut = new ProxyOutputStream(this);
	}
	
	@Override
	public OutputStream getOutputStream() {
		return dataOut;
	}
	
	@Override
	public void close() throws IOException {
		// Writes the two-byte message 0x05 plus device id before closing the underlying socket.
		socketOut.write(new byte[] { 0x05, (byte) deviceId });
		socketOut.flush();
		socket.close();
	}

}
