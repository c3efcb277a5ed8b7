package com.torrofen.printservice.ipp;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one IPP request as an HTTP/1.1 POST (RFC 8010, RFC 8011). openRequest writes the request
 * and returns a chunked stream for the document data; readResponse ends the body and reads the
 * printer's answer.
 */
public class IppClient {
	private static final int TIMEOUT = 30000;

	/**
	 * host:port of printers set to blocking mode, kept for the life of the process because each
	 * job makes a new client. Blocking requests go over TLS, and openRequest returns only after the
	 * handshake, which is what a printer answering HTTP 426 Upgrade Required asks for.
	 */
	private static final Set<String> blockingPrinters = Collections.synchronizedSet(new HashSet<String>());

	private final String scheme;
	private final String host;
	private final int port;
	private final String path;
	private String authorization;

	private Socket socket;
	private ChunkedOutputStream body;

	/**
	 * uri is the printer's address, such as "ipp://192.168.1.5:631", and path the resource on it,
	 * such as "/ipp/print". With no path the one in uri is used.
	 */
	public IppClient(String uri, String path) throws Exception {
		URI u = new URI(uri);
		scheme = u.getScheme();
		host = u.getHost();
		port = u.getPort() > 0 ? u.getPort() : 631;
		if (path == null || path.length() == 0) {
			path = u.getRawPath() != null && u.getRawPath().length() > 0 ? u.getRawPath() : "/";
		}
		this.path = path.startsWith("/") ? path : "/" + path;
	}

	public String getPrinterUri() {
		return scheme + "://" + host + ":" + port + path;
	}

	public void setCredentials(String user, String password) {
		authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	public boolean isReady() {
		return "ipps".equalsIgnoreCase(scheme) || blockingPrinters.contains(host + ":" + port);
	}

	public void setBlocking(boolean blocking) {
		if (blocking) {
			blockingPrinters.add(host + ":" + port);
		} else {
			blockingPrinters.remove(host + ":" + port);
		}
	}

	/**
	 * Connects, sends the HTTP header and the encoded request, and returns the stream on which
	 * the document data follows.
	 */
	public OutputStream openRequest(IppMessage request) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), TIMEOUT);
		socket.setSoTimeout(TIMEOUT);
		if (isReady()) {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match " + host);
			}
			socket = ssl;
		}
		OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 8192);
		String header = "POST " + path + " HTTP/1.1\r\n"
				+ "Host: " + host + ":" + port + "\r\n"
				+ "Content-Type: application/ipp\r\n"
				+ "Transfer-Encoding: chunked\r\n"
				+ "Connection: close\r\n"
				+ (authorization != null ? "Authorization: " + authorization + "\r\n" : "")
				+ "\r\n";
		out.write(header.getBytes("ISO-8859-1"));
		body = new ChunkedOutputStream(out);
		request.write(body);
		return body;
	}

	/**
	 * Ends the request body and reads the response. An HTTP status other than 200 throws, with
	 * "HTTP error" and the code in the message.
	 */
	public IppMessage readResponse() throws IOException {
		body.finish();
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String statusLine;
		Map<String, String> headers;
		int code;
		do {
			// interim 1xx answers are skipped
			statusLine = readLine(in);
			if (statusLine == null) {
				throw new IOException("IPP request failed: no HTTP response");
			}
			headers = readHeaders(in);
			String[] parts = statusLine.split(" ", 3);
			code = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		} while (code >= 100 && code < 200);
		if (code != 200) {
			throw new IOException("IPP request failed: HTTP error " + statusLine.substring(statusLine.indexOf(' ') + 1));
		}
		return IppMessage.read(new ByteArrayInputStream(readBody(in, headers)));
	}

	public void close() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		String encoding = headers.get("transfer-encoding");
		String length = headers.get("content-length");
		if (encoding != null && encoding.toLowerCase().contains("chunked")) {
			while (true) {
				String sizeLine = readLine(in);
				if (sizeLine == null) {
					break;
				}
				int semicolon = sizeLine.indexOf(';');
				int size = Integer.parseInt((semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim(), 16);
				if (size == 0) {
					break;
				}
				copy(in, content, buf, size);
				readLine(in);
			}
		} else if (length != null) {
			copy(in, content, buf, Integer.parseInt(length));
		} else {
			int r;
			while ((r = in.read(buf)) != -1) {
				content.write(buf, 0, r);
			}
		}
		return content.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out, byte[] buf, int count) throws IOException {
		while (count > 0) {
			int r = in.read(buf, 0, Math.min(buf.length, count));
			if (r == -1) {
				throw new IOException("IPP response ended early");
			}
			out.write(buf, 0, r);
			count -= r;
		}
	}

	/**
	 * HTTP chunked transfer coding. Closing ends the body but leaves the connection open for the
	 * response.
	 */
	private static class ChunkedOutputStream extends OutputStream {
		private final OutputStream out;
		private final byte[] buffer = new byte[8192];
		private int count;
		private boolean finished;

		ChunkedOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			if (count == buffer.length) {
				writeChunk();
			}
			buffer[count++] = (byte) b;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				if (count == buffer.length) {
					writeChunk();
				}
				int n = Math.min(len, buffer.length - count);
				System.arraycopy(b, off, buffer, count, n);
				count += n;
				off += n;
				len -= n;
			}
		}

		private void writeChunk() throws IOException {
			if (finished) {
				throw new IOException("IPP request body already ended");
			}
			if (count > 0) {
				out.write((Integer.toHexString(count) + "\r\n").getBytes("ISO-8859-1"));
				out.write(buffer, 0, count);
				out.write("\r\n".getBytes("ISO-8859-1"));
				count = 0;
			}
		}

		@Override
		public void flush() throws IOException {
			if (!finished) {
				writeChunk();
			}
			out.flush();
		}

		void finish() throws IOException {
			if (!finished) {
				writeChunk();
				out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
				out.flush();
				finished = true;
			}
		}

		@Override
		public void close() throws IOException {
			finish();
		}
	}

}
