// Stand-in for a network printer, for the tests: it listens on a loopback port, takes jobs by RAW (port 9100 style), LPD or IPP, and appends the document data of each job to a file.
package com.torrofen.printservice.testprinter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves one protocol on 127.0.0.1. Connections are handled one after another on a background
 * thread. Every job received adds its data to the output file and counts one job.
 */
public class StandInPrinter implements Closeable {

	public enum Protocol {
		/** The whole connection is the document. */
		RAW,
		/** RFC 1179 receive-job, with the data file's content as the document. */
		LPD,
		/** IPP/1.1 over HTTP, with the data after a Print-Job request as the document. */
		IPP
	}

	private final Protocol protocol;
	private final File output;
	private final ServerSocket server;
	private final Thread thread;
	private int jobs;
	private int nextJobId = 1;

	/**
	 * Starts listening. Port 0 takes any free port, which getPort then tells.
	 */
	public StandInPrinter(Protocol protocol, int port, File output) throws IOException {
		this.protocol = protocol;
		this.output = output;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "StandInPrinter-" + protocol);
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Waits until count jobs have been received in all, and tells whether they were within
	 * timeoutMs.
	 */
	public synchronized boolean waitForJobs(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (jobs < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		return true;
	}

	@Override
	public void close() throws IOException {
		server.close();
		try {
			thread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void serve() {
		while (!server.isClosed()) {
			Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				// closed
				return;
			}
			try {
				socket.setSoTimeout(30000);
				InputStream in = new BufferedInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				switch (protocol) {
				case RAW:
					serveRaw(in);
					break;
				case LPD:
					serveLpd(in, out);
					break;
				case IPP:
					serveIpp(in, out);
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized void jobDone() {
		jobs++;
		notifyAll();
	}

	private void serveRaw(InputStream in) throws IOException {
		FileOutputStream file = new FileOutputStream(output, true);
		try {
			copy(in, file, -1);
		} finally {
			file.close();
		}
		jobDone();
	}

	/**
	 * Answers each command and subcommand with a zero byte. A data file announced with length 0
	 * lasts until the client ends the connection.
	 */
	private void serveLpd(InputStream in, OutputStream out) throws IOException {
		String command = readLine(in);
		if (command == null || command.length() == 0) {
			return;
		}
		if (command.charAt(0) != 0x02) {
			// only receive-job is served
			out.write(1);
			out.flush();
			return;
		}
		out.write(0);
		out.flush();
		boolean received = false;
		String sub;
		while ((sub = readLine(in)) != null && sub.length() > 0) {
			int code = sub.charAt(0);
			if (code == 0x01) {
				// abort job
				break;
			}
			if (code != 0x02 && code != 0x03) {
				out.write(1);
				out.flush();
				break;
			}
			int length = Integer.parseInt(sub.substring(1, sub.indexOf(' ')).trim());
			out.write(0);
			out.flush();
			if (code == 0x02) {
				// control file, followed by a zero byte
				copy(in, new ByteArrayOutputStream(), length);
				in.read();
				out.write(0);
				out.flush();
			} else {
				FileOutputStream file = new FileOutputStream(output, true);
				try {
					copy(in, file, length > 0 ? length : -1);
				} finally {
					file.close();
				}
				received = true;
				if (length == 0) {
					break;
				}
				in.read();
				out.write(0);
				out.flush();
			}
		}
		if (received) {
			jobDone();
		}
	}

	/**
	 * Reads one HTTP POST, decodes the IPP request in it and answers it. Print-Job stores the data
	 * after the attributes; Get-Printer-Attributes and Validate-Job only answer.
	 */
	private void serveIpp(InputStream in, OutputStream out) throws IOException {
		String requestLine = readLine(in);
		if (requestLine == null) {
			return;
		}
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		if (!requestLine.startsWith("POST ")) {
			writeHttp(out, "405 Method Not Allowed", new byte[0]);
			return;
		}
		InputStream body;
		String encoding = headers.get("transfer-encoding");
		if (encoding != null && encoding.toLowerCase().contains("chunked")) {
			body = new ChunkedInputStream(in);
		} else if (headers.get("content-length") != null) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			copy(in, content, Integer.parseInt(headers.get("content-length")));
			body = new java.io.ByteArrayInputStream(content.toByteArray());
		} else {
			body = in;
		}
		DataInputStream request = new DataInputStream(body);
		int version = request.readUnsignedShort();
		int operation = request.readUnsignedShort();
		int requestId = request.readInt();
		skipAttributes(request);

		int status;
		ByteArrayOutputStream groups = new ByteArrayOutputStream();
		DataOutputStream attributes = new DataOutputStream(groups);
		attributes.writeByte(0x01);
		writeAttribute(attributes, 0x47, "attributes-charset", "utf-8".getBytes("UTF-8"));
		writeAttribute(attributes, 0x48, "attributes-natural-language", "en-us".getBytes("UTF-8"));
		if ((version >> 8) != 1 && (version >> 8) != 2) {
			status = 0x0503; // server-error-version-not-supported
		} else if (operation == 0x0002) {
			FileOutputStream file = new FileOutputStream(output, true);
			try {
				copy(request, file, -1);
			} finally {
				file.close();
			}
			int jobId;
			synchronized (this) {
				jobId = nextJobId++;
			}
			status = 0x0000;
			attributes.writeByte(0x02);
			writeAttribute(attributes, 0x21, "job-id", intValue(jobId));
			writeAttribute(attributes, 0x23, "job-state", intValue(9)); // completed
		} else if (operation == 0x000B) {
			status = 0x0000;
			attributes.writeByte(0x04);
			writeAttribute(attributes, 0x23, "printer-state", intValue(3)); // idle
			writeAttribute(attributes, 0x22, "printer-is-accepting-jobs", new byte[] { 1 });
		} else if (operation == 0x0004) {
			status = 0x0000;
		} else {
			status = 0x0501; // server-error-operation-not-supported
		}
		attributes.writeByte(0x03);

		ByteArrayOutputStream response = new ByteArrayOutputStream();
		DataOutputStream message = new DataOutputStream(response);
		message.writeShort(0x0101);
		message.writeShort(status);
		message.writeInt(requestId);
		message.write(groups.toByteArray());
		writeHttp(out, "200 OK", response.toByteArray());
		if (operation == 0x0002 && status == 0x0000) {
			jobDone();
		}
	}

	private static void skipAttributes(DataInputStream in) throws IOException {
		while (true) {
			int tag = in.readUnsignedByte();
			if (tag == 0x03) {
				return;
			}
			if (tag < 0x10) {
				continue;
			}
			in.readFully(new byte[in.readUnsignedShort()]);
			in.readFully(new byte[in.readUnsignedShort()]);
		}
	}

	private static byte[] intValue(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	private static void writeAttribute(DataOutputStream out, int tag, String name, byte[] value) throws IOException {
		byte[] nameBytes = name.getBytes("UTF-8");
		out.writeByte(tag);
		out.writeShort(nameBytes.length);
		out.write(nameBytes);
		out.writeShort(value.length);
		out.write(value);
	}

	private static void writeHttp(OutputStream out, String status, byte[] body) throws IOException {
		String header = "HTTP/1.1 " + status + "\r\n"
				+ "Content-Type: application/ipp\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n"
				+ "\r\n";
		out.write(header.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	/**
	 * Copies count bytes, or everything up to the end of the stream when count is negative.
	 */
	private static void copy(InputStream in, OutputStream out, long count) throws IOException {
		byte[] buf = new byte[8192];
		while (count != 0) {
			int r;
			try {
				r = in.read(buf, 0, count < 0 ? buf.length : (int) Math.min(buf.length, count));
			} catch (SocketException e) {
				// a reset by the client ends the data like an orderly close
				r = -1;
			}
			if (r == -1) {
				if (count > 0) {
					throw new EOFException();
				}
				break;
			}
			out.write(buf, 0, r);
			if (count > 0) {
				count -= r;
			}
		}
	}

	/**
	 * Reads up to a line feed, without the line feed or a carriage return before it. null at the
	 * end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		byte[] bytes = line.toByteArray();
		int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
		return new String(bytes, 0, length, "ISO-8859-1");
	}

	/**
	 * Decodes an HTTP chunked body.
	 */
	private static class ChunkedInputStream extends InputStream {
		private final InputStream in;
		private int left;
		private boolean ended;

		ChunkedInputStream(InputStream in) {
			this.in = in;
		}

		private boolean nextChunk() throws IOException {
			if (ended) {
				return false;
			}
			if (left == 0) {
				String size = readLine(in);
				if (size != null && size.length() == 0) {
					// the line break that ends the previous chunk
					size = readLine(in);
				}
				if (size == null) {
					ended = true;
					return false;
				}
				int semicolon = size.indexOf(';');
				left = Integer.parseInt((semicolon >= 0 ? size.substring(0, semicolon) : size).trim(), 16);
				if (left == 0) {
					// trailer lines up to an empty one
					String trailer;
					while ((trailer = readLine(in)) != null && trailer.length() > 0) {
					}
					ended = true;
					return false;
				}
			}
			return true;
		}

		@Override
		public int read() throws IOException {
			if (!nextChunk()) {
				return -1;
			}
			int c = in.read();
			if (c != -1) {
				left--;
			}
			return c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (!nextChunk()) {
				return -1;
			}
			int r = in.read(b, off, Math.min(len, left));
			if (r > 0) {
				left -= r;
			}
			return r;
		}
	}

}
