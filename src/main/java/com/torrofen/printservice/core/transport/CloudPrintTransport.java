package com.torrofen.printservice.core.transport;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.printservice.secure.HttpTransportBase;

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
		if (http == null) {
			connect();
		}
		return http.getOutputStream();
	}
	
	@Override
	public void connect() throws Exception {
		http = HttpTransportBase.createTransport((Context) null);
		http.setTimeout(15000);
		http.setDoOutput(true);
		http.setDoInput(true);
		http.setUseCaches(Boolean.valueOf(false));
		http.setAuthCookie(authCookie);
		// Each request closes its connection afterwards, so no connection is shared between jobs.
		http.setHeader("Connection","close");
		http.setHeader("X-CloudPrint-Proxy", "PrintService");
		// The body written to the stream must separate its parts with this same boundary string.
		http.setHeader("Content-Type", "multipart/form-data; boundary=" + "__PRINTSERVICE__");
		http.setChunkSize(Integer.valueOf(4096));
		// googleLogin picks the GoogleLogin scheme, otherwise Bearer. Both read the token stored
		// under "cloud_token" at connect time.
		if (googleLogin) {
			http.setHeader("Authorization", "GoogleLogin auth=" + preferences.getString("cloud_token", ""));
		} else {
			http.setHeader("Authorization", "Bearer " + preferences.getString("cloud_token", ""));
		}
		http.open(uri);
	}
	
	@Override
	public void disconnect() throws Exception {
		if (http != null) {
			http.disconnect();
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

	/**
	 * Read from preferences on each call, so a token stored after construction is returned.
	 */
	public String getCloudToken() {
		return preferences.getString("cloud_token", "");
	}

	public boolean isGoogleLogin() {
		return googleLogin;
	}

	public HttpTransportBase getHttp() {
		return http;
	}
	
	@Override
	public String checkError() throws Exception {
		return null;
	}

}
