/*
 * Sends print data as HTTP POST requests through an HttpTransportBase connection. connect builds a
 * connection with a 60-second timeout, input and output enabled and gzip off, then posts to the
 * transport's uri. openStream calls connect when no connection is held and returns that
 * connection's output stream. startPage builds a per-page connection with job, page and token
 * headers and a fixed content length, and stores it in the same field. disconnect closes the held
 * connection and the stream field os, then clears both so a later openStream connects again.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.Profile;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.OutputStream;

public class HttpTransport extends TransportBase {
	
	/**
	 * Sent as the PA-Token header on every page request built by startPage.
	 */
	private String token;
	
	private Profile profile;
	
	private HttpTransportBase httpTransport;

	public HttpTransport(String name, String uri, String token, Profile profile) {
		super(name, uri);
		this.token = token;
		this.profile = profile;
	}

	@Override
	public void connect() throws Exception {
		httpTransport = HttpTransportBase.createTransport(null);
		httpTransport.setTimeout(60000);
		httpTransport.setDoInput(true);
		httpTransport.setDoOutput(true);
		httpTransport.setUseGzip(false);
		httpTransport.post(uri);
	}

	@Override
	public void disconnect() throws Exception {
		if (httpTransport != null) {
			httpTransport.closeConnection();
			httpTransport = null;
		}
		if (os != null) {
			os.close();
			os = null;
		}
	}

	@Override
	public OutputStream openStream(boolean keepConnection) throws Exception {
		if (httpTransport == null) {
			connect();
		}
		return httpTransport.getOutputStream();
	}
	
	/**
	 * Replaces httpTransport, so a later openStream reuses this page's connection instead of
	 * connecting, and disconnect closes it.
	 */
	public HttpTransportBase startPage(String job, int printedPagesCount, int pagesCount, String uri, int contentLength) throws Exception {
		httpTransport = HttpTransportBase.createTransport(null);
		httpTransport.setContentLength(contentLength);
		httpTransport.setTimeout(60000);
		httpTransport.setDoInput(true);
		httpTransport.setDoOutput(true);
		httpTransport.setUseGzip(false);
		httpTransport.addHeader("Content-Type", "application/octet-stream");
		httpTransport.addHeader("PA-Job", job);
		// The page header is one-based: printedPagesCount 2 with pagesCount 5 gives 3/5.
		httpTransport.addHeader("PA-Page", String.valueOf(printedPagesCount + 1) + "/" + pagesCount);
		httpTransport.addHeader("PA-Token", token);
		httpTransport.setRetryCount(4*1024);
		httpTransport.post(uri);
		return httpTransport;
	}
	
	public String getToken() {
		return token;
	}
	
	public Profile getProfile() {
		return profile;
	}

	@Override
	public String checkError() throws Exception {
		return null;
	}

}
