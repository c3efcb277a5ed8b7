/*
 * Posts a print job as a multipart HTTP request to the transport URI, authorised by a token kept
 * in shared preferences. On first use, openStream posts the request through connect, and the
 * caller writes the multipart body into the returned stream. checkError then reads the reply.
 * disconnect closes the connection and the stream and clears both, so the next openStream posts a
 * new request.
 */
package com.torrofen.printservice.core.transport;

import android.content.SharedPreferences;

import com.torrofen.printservice.secure.HttpTransportBase;

import org.json.JSONObject;

import java.io.OutputStream;

public class CloudPrintTransport extends TransportBase {
	protected HttpTransportBase http;
	
	private String authCookie;
	private SharedPreferences preferences;
	private boolean googleLogin;

	public CloudPrintTransport(String name, String uri, String authCookie, SharedPreferences preferences, boolean googleLogin) {
		super(name, uri);
		this.authCookie = authCookie;
		this.preferences = preferences;
		this.googleLogin = googleLogin;
	}

	@Override
	public OutputStream openStream(boolean reConnect) throws Exception {
		// reConnect is ignored; an open request is reused until disconnect clears http.
		if (http == null) {
			connect();
		}
		return http.getOutputStream();
	}
	
	@Override
	public void connect() throws Exception {
		http = HttpTransportBase.createTransport(null);
		http.setTimeout(15000);
		http.setDoOutput(true);
		http.setDoInput(true);
		http.setUseGzip(Boolean.valueOf(false));
		http.setUserAgent(authCookie);
		http.addHeader("Connection","close");
		http.addHeader("X-CloudPrint-Proxy", "PrintService");
		// The body written into the stream must separate its parts with this boundary string.
		http.addHeader("Content-Type", "multipart/form-data; boundary=" + "__PRINTSERVICE__");
		http.setRetryCount(Integer.valueOf(4096));
		// googleLogin chooses the header scheme; the token is read at connect time and is empty
		// when no "cloud_token" is stored.
		if (googleLogin) {
			http.addHeader("Authorization", "GoogleLogin auth=" + preferences.getString("cloud_token", ""));
		} else {
			http.addHeader("Authorization", "Bearer " + preferences.getString("cloud_token", ""));
		}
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

	public String getAuthCookie() {
		return authCookie;
	}

	public String getCloudToken() {
		return preferences.getString("cloud_token", "");
	}

	public boolean isGoogleLogin() {
		return googleLogin;
	}

	public HttpTransportBase getHttp() {
		return http;
	}
	
	/**
	 * Reads the service's answer, which sends the request written so far: the job is printed when
	 * the answer is a JSON object whose "success" is true, else its "message" is the error.
	 */
	@Override
	public String checkError() throws Exception {
		http.logResponse();
		if (http.getStatusCode() != 200) {
			return http.getStatusCode() + " " + http.getResponseMessage();
		}
		JSONObject answer = new JSONObject(http.getResponseText());
		return answer.optBoolean("success") ? null : answer.optString("message", answer.toString());
	}

}
