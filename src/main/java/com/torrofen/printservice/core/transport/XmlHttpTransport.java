/*
 * Talks to an HTTP job service whose address comes from the URI with its first three characters
 * replaced by "http". startNewJob posts to "/newjob" with an XML body, and sendPage posts one page
 * to "/post". Both store their request in http. openStream returns the body stream of whichever
 * request is held and starts a new job only when none is. disconnect closes the stream and the
 * connection and clears both.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.OutputStream;

import org.w3c.dom.Element;

public class XmlHttpTransport extends TransportBase {
	private HttpTransportBase http;

	private String authCookie;
	private Element settings;

	public XmlHttpTransport(String name, String uri, String authCookie, Element settings) {
		super(name, uri);
		this.authCookie = authCookie;
		this.settings = settings;
	}

	public Element getSettings() {
		return settings;
	}

	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		if (http != null) {
			os = http.getOutputStream();
		} else {
			http = startNewJob();
			os = http.getOutputStream();
		}
		return os;
	}
	
	@Override
	public void disconnect() throws Exception {
		if (os != null) {
			os.close();
			os = null;
		}
		if (http != null) {
			http.closeConnection();
			http = null;
		}
	}

	public HttpTransportBase startNewJob() throws Exception {
		String url = "http" + uri.substring(3) + "/newjob";
		http = HttpTransportBase.createTransport(null);
		http.setTimeout(15000);
		http.setDoOutput(true);
		http.setDoInput(true);
		http.setUseGzip(Boolean.valueOf(false));
		http.setUserAgent(authCookie);
		http.addHeader("Connection", "close");
		http.addHeader("Content-Type", "text/xml; charset=utf-8");
		http.post(url);
		return http;
	}

	public HttpTransportBase sendPage(String job, int pos, int count) throws Exception {
		String url = "http" + uri.substring(3) + "/post";
		http = HttpTransportBase.createTransport(null);
		http.setTimeout(15000);
		http.setDoOutput(true);
		http.setDoInput(true);
		http.setUseGzip(Boolean.valueOf(false));
		http.setUserAgent(authCookie);
		http.addHeader("Connection", "close");
		http.addHeader("Content-Type", "application/octet-stream");
		http.addHeader("PA-Job", job);
		// pos is zero-based: pos 2 of 5 sends "3/5".
		http.addHeader("PA-Page", String.valueOf(pos + 1) + "/" + String.valueOf(count));
		http.post(url);
		return http;
	}
	
	/**
	 * No request is posted here; openStream starts the new job when it is first called.
	 */
	@Override
	public void connect() throws Exception {
		// do nothing
	}
	
	@Override
	public String checkError() throws Exception {
		return null;
	}

}
