/*
 * Builds one HTTP request on this object and sends it on execute through HttpURLConnection;
 * status, content type, length and body are then read from the same connection. Call open first,
 * then the setters, then execute, and only after that the getters and close. Before execute the
 * getters return 0, null or -1. open passes the url through ServiceHosts.url before parsing it,
 * and each instance holds the state of one request.
 */
package com.torrofen.cloudapi.http;

import com.torrofen.printhandutils.ServiceHosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * HttpTransport over HttpURLConnection. Headers, fields and body are collected first and the
 * request is sent by execute: a POST when fields (setFormField) or a body were given, else a GET.
 * Fields are sent url-encoded as the body.
 */
public class DefaultHttpTransport implements HttpTransport {

	private URL url;
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private int timeout = 30000;
	private List<String[]> headers = new ArrayList<String[]>();
	private List<String[]> fields = new ArrayList<String[]>();
	private byte[] body;
	private HttpURLConnection connection;
	private int statusCode;
	private String responseText;

	@Override
	public void open(String url) throws IOException {
		this.url = new URL(ServiceHosts.url(url));
	}

	@Override
	public void setFormField(String name, String value) {
		fields.add(new String[] {name, value});
	}

	@Override
	public void setTimeout(int connectionTimeout) {
		timeout = connectionTimeout;
	}

	@Override
	public void writeBody(byte[] body) {
		this.body = body;
	}

	@Override
	public void writeText(String text) throws IOException {
		body = text.getBytes("UTF-8");
	}

	@Override
	public void addHeader(String name, String value) {
		headers.add(new String[] {name, value});
	}

	/**
	 * A failure other than an interruption leaves status code 0.
	 */
	@Override
	public void execute() throws InterruptedIOException {
		try {
			// Thread.interrupted clears the flag as it reads it. An interrupt set before
			// connecting becomes an InterruptedIOException.
			if (Thread.interrupted()) {
				throw new InterruptedIOException();
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			for (String[] header : headers) {
				connection.addRequestProperty(header[0], header[1]);
			}
			byte[] data = body;
			// A body set by writeBody or writeText takes precedence; fields are used only when no
			// body was set. E.g. fields (a, 1) and (b, "x y") give "a=1&b=x+y".
			if (data == null && !fields.isEmpty()) {
				StringBuilder form = new StringBuilder();
				for (String[] field : fields) {
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(field[0], "UTF-8")).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
				}
				data = form.toString().getBytes("UTF-8");
			}
			if (data != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// Fixed-length mode sends a Content-Length header and streams the bytes without
				// buffering them.
				connection.setFixedLengthStreamingMode(data.length);
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
			}
			// getResponseCode sends the request if nothing has been written yet, so a GET goes out
			// here.
			statusCode = connection.getResponseCode();
			// An interrupt that arrives during the request is reported only after the response, so
			// the caller can discard that result.
			if (Thread.interrupted()) {
				throw new InterruptedIOException();
			}
		} catch (InterruptedIOException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			statusCode = 0;
		}
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The response body as text (the error body for a failed status).
	 */
	@Override
	public String getResponseMessage() {
		// The body is read once and cached, since the connection's stream cannot be read a second
		// time.
		if (responseText == null) {
			InputStream in = getInputStream();
			if (in == null) {
				in = connection != null ? connection.getErrorStream() : null;
			}
			if (in == null) {
				return null;
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				responseText = out.toString("UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseText;
	}

	@Override
	public String getContentType() {
		return connection != null ? connection.getContentType() : null;
	}

	@Override
	public int getContentLength() {
		return connection != null ? connection.getContentLength() : -1;
	}

	@Override
	public InputStream getInputStream() {
		// A status of 0 means execute failed or was never called, so there is no response stream.
		if (connection == null || statusCode == 0) {
			return null;
		}
		try {
			return connection.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void close() {
		if (connection != null) {
			connection.disconnect();
		}
	}

}
