/*
 * Sends print jobs to an HTTP endpoint. connect posts to the transport URI with a 60 s timeout,
 * accepting any certificate when secure is set, and openStream returns that request's body stream.
 * sendPage instead builds a new request per page to a given URL, with the job id, page position
 * and token in headers. It stores that request in http, so a later disconnect closes the latest
 * request.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.OutputStream;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class HttpJobTransport extends TransportBase {
	private HttpTransportBase http;

	public boolean secure;

	private String authorization;
	private String token;
	private Element settings;
	private JSONObject jsonSettings;

	public HttpJobTransport(String name, String uri, boolean secure, String authorization, String token, Element settings) {
		super(name, uri);
		this.authorization = authorization;
		this.token = token;
		this.settings = settings;
		this.secure = secure;
	}

	/**
	 * This constructor leaves authorization null, and connect and sendPage still pass it to
	 * setUserAgent.
	 */
	public HttpJobTransport(String name, String uri, boolean secure, String token, JSONObject settings) {
		super(name, uri);
		this.token = token;
		this.jsonSettings = settings;
		this.secure = secure;
	}

	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		if (http == null) {
			connect();
		}
		return http.getOutputStream();
	}
	
	@Override
	public void connect() throws Exception {
		http = HttpTransportBase.createTransport(null);
		if (secure) {
			http.setTrustAll();
		}

		http.setTimeout(60000);
		http.setDoOutput(true);
		http.setDoInput(true);
		http.setUseGzip(Boolean.valueOf(false));
		http.setUserAgent(authorization);

		http.post(uri);
	}
	
	@Override
	public void disconnect() throws Exception {
		if (http != null) {
			http.closeConnection();
			http = null;
		}
		if (os != null) {
			os.close();
			os = null;
		}
	}

	public HttpTransportBase sendPage(String job, int pos, int count, String url, int length) throws Exception {
		http = HttpTransportBase.createTransport(null);
		// Declares the body size as length bytes before the request is posted.
		http.setContentLength(length);
		if (secure) {
			http.setTrustAll();
		}
		http.setTimeout(60000);
		http.setDoOutput(true);
		http.setDoInput(true);
		http.setUseGzip(Boolean.valueOf(false));
		http.setUserAgent(authorization);
		http.addHeader("Content-Type", "application/octet-stream");
		http.addHeader("PA-Job", job);
		// Page numbers are one-based: pos 0 of count 3 sends "1/3".
		http.addHeader("PA-Page", String.valueOf(pos + 1) + "/" + String.valueOf(count));
		http.addHeader("PA-Token", token);
		http.setRetryCount(Integer.valueOf(4096));
		http.post(url);
		return http;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Null when the JSON constructor was used; that constructor keeps its settings in jsonSettings
	 * instead.
	 */
	public Element getSettings() {
		return settings;
	}
	
	@Override
	public String checkError() throws Exception {
		return null;
	}

}
