package com.torrofen.printservice.bjnp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Canon BJNP print client. A job opens a session over UDP with the job details, sends the data over
 * TCP to the same port in numbered packets that the printer acknowledges, and closes the session
 * over UDP. Every packet starts with a 16-byte header: "BJNP", device type, command, error code,
 * sequence number, session id and payload length, all big-endian.
 */
public class BjnpClient {
	private static final byte DEV_PRINTER = 0x01;
	private static final byte CMD_JOB_DETAILS = 0x10;
	private static final byte CMD_CLOSE = 0x11;
	private static final byte CMD_PRINT = 0x21;
	private static final int MAX_PAYLOAD = 4096;

	private InetSocketAddress address;
	private int timeout;
	private DatagramSocket udp;
	private Socket tcp;
	private int sessionId;
	private int sequence;
	private OutputStream output;

	/**
	 * Opens a session with one attempt that waits up to timeout ms for the printer's answer.
	 */
	public void connect(InetSocketAddress address, int timeout) throws IOException {
		open(address, timeout, false);
	}

	/**
	 * Opens a session like connect, but keeps asking until timeout ms have passed, for a printer
	 * that is still busy with the previous job.
	 */
	public void reconnect(InetSocketAddress address, int timeout) throws IOException {
		open(address, timeout, true);
	}

	private void open(InetSocketAddress address, int timeout, boolean retry) throws IOException {
		this.address = address;
		this.timeout = timeout;
		udp = new DatagramSocket();
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			try {
				udp.setSoTimeout(retry ? Math.min(timeout, 2000) : timeout);
				byte[] response = exchange(CMD_JOB_DETAILS, jobDetails());
				sessionId = ((response[10] & 0xFF) << 8) | (response[11] & 0xFF);
				int error = ((response[6] & 0xFF) << 8) | (response[7] & 0xFF);
				if (error == 0) {
					break;
				}
				if (!retry || System.currentTimeMillis() >= end) {
					throw new IOException("BJNP error " + error);
				}
			} catch (SocketTimeoutException e) {
				if (!retry || System.currentTimeMillis() >= end) {
					throw e;
				}
			}
		}
		tcp = new Socket();
		tcp.connect(address, timeout);
		tcp.setSoTimeout(timeout);
		sequence = 0;
		output = new BjnpOutputStream();
	}

	public OutputStream getOutputStream() {
		return output;
	}

	/**
	 * Closes the TCP connection and ends the session.
	 */
	public void close() throws IOException {
		try {
			if (tcp != null) {
				tcp.close();
				tcp = null;
			}
			if (udp != null) {
				udp.setSoTimeout(timeout);
				exchange(CMD_CLOSE, new byte[0]);
			}
		} finally {
			if (udp != null) {
				udp.close();
				udp = null;
			}
		}
	}

	private byte[] header(byte command, int payloadLength) {
		byte[] h = new byte[16];
		h[0] = 'B';
		h[1] = 'J';
		h[2] = 'N';
		h[3] = 'P';
		h[4] = DEV_PRINTER;
		h[5] = command;
		h[8] = (byte) (sequence >> 8);
		h[9] = (byte) sequence;
		h[10] = (byte) (sessionId >> 8);
		h[11] = (byte) sessionId;
		h[12] = (byte) (payloadLength >> 24);
		h[13] = (byte) (payloadLength >> 16);
		h[14] = (byte) (payloadLength >> 8);
		h[15] = (byte) payloadLength;
		return h;
	}

	/**
	 * Sends one UDP command and returns the printer's answer to it.
	 */
	private byte[] exchange(byte command, byte[] payload) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(header(command, payload.length));
		packet.write(payload);
		byte[] data = packet.toByteArray();
		udp.send(new DatagramPacket(data, data.length, address));
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket reply = new DatagramPacket(buf, buf.length);
			udp.receive(reply);
			if (reply.getLength() >= 16 && buf[0] == 'B' && buf[1] == 'J' && buf[2] == 'N' && buf[3] == 'P'
					&& buf[5] == command) {
				byte[] result = new byte[reply.getLength()];
				System.arraycopy(buf, 0, result, 0, result.length);
				return result;
			}
		}
	}

	/**
	 * 8 unused bytes, then host name (64 bytes), user name (64 bytes) and job title (256 bytes) in
	 * UTF-16BE, padded with zeros.
	 */
	private static byte[] jobDetails() throws IOException {
		byte[] details = new byte[8 + 64 + 64 + 256];
		putText(details, 8, 64, "android");
		putText(details, 72, 64, "android");
		putText(details, 136, 256, "Printed from Android Phone");
		return details;
	}

	private static void putText(byte[] target, int offset, int size, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-16BE");
		System.arraycopy(bytes, 0, target, offset, Math.min(bytes.length, size - 2));
	}

	/**
	 * Buffers the print data and sends it in packets of up to 4096 bytes. The printer answers each
	 * packet with the number of bytes it took.
	 */
	private class BjnpOutputStream extends OutputStream {
		private final byte[] buffer = new byte[MAX_PAYLOAD];
		private int count;

		@Override
		public void write(int b) throws IOException {
			buffer[count++] = (byte) b;
			if (count == buffer.length) {
				flush();
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				int n = Math.min(len, buffer.length - count);
				System.arraycopy(b, off, buffer, count, n);
				count += n;
				off += n;
				len -= n;
				if (count == buffer.length) {
					flush();
				}
			}
		}

		@Override
		public void flush() throws IOException {
			if (count == 0 || tcp == null) {
				return;
			}
			DataOutputStream out = new DataOutputStream(tcp.getOutputStream());
			out.write(header(CMD_PRINT, count));
			out.write(buffer, 0, count);
			out.flush();
			sequence++;
			InputStream in = tcp.getInputStream();
			DataInputStream din = new DataInputStream(in);
			byte[] reply = new byte[16];
			din.readFully(reply);
			int length = ((reply[12] & 0xFF) << 24) | ((reply[13] & 0xFF) << 16) | ((reply[14] & 0xFF) << 8) | (reply[15] & 0xFF);
			byte[] payload = new byte[length];
			din.readFully(payload);
			int error = ((reply[6] & 0xFF) << 8) | (reply[7] & 0xFF);
			if (error != 0) {
				throw new IOException("BJNP error " + error);
			}
			count = 0;
		}

		@Override
		public void close() throws IOException {
			flush();
		}
	}

}
