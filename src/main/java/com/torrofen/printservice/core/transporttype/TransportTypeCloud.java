/*
 * Cloud transport type that passes its user agent, SharedPreferences and login flag to a
 * CloudPrintTransport.
 */
package com.torrofen.printservice.core.transporttype;

import android.content.SharedPreferences;

import com.torrofen.printservice.core.transport.CloudPrintTransport;
import com.torrofen.printservice.core.transport.TransportBase;

public class TransportTypeCloud extends TransportType {

	private String userAgent;
	/**
	 * Transient, so it is null after deserialization until a caller assigns it again;
	 * createTransport passes it on as it is.
	 */
	public transient SharedPreferences preferences;
	private boolean isGoogleLogin;
	
	public TransportTypeCloud(String id, String connectionString, String userAgent, SharedPreferences preferences, boolean isGoogleLogin) {
		super(id, connectionString);
		this.name = "cloud";
		this.userAgent = userAgent;
		this.preferences = preferences;
		this.isGoogleLogin = isGoogleLogin;
	}

	@Override
	public TransportBase createTransport() {
		return new CloudPrintTransport(id, connectionString, userAgent, preferences, isGoogleLogin);
	}

}
