package com.torrofen.printhand.services;

import com.torrofen.cloudapi.AppConfig;

/**
 * The keys this app was given by each cloud service, in the form CloudProvider takes them.
 */
public class CloudClientFactory {

	/**
	 * Dropbox signs in with its app key, OneDrive and Box with client id and secret, Adobe also
	 * with a redirect URI. Returns null for a service name CloudProvider does not know.
	 */
	public static AppConfig getServiceConfig(String service) {
		if ("dropbox".equals(service)) {
			return new AppConfig("YOUR_DROPBOX_APP_KEY", null, null, null);
		} else if ("onedrive".equals(service)) {
			return new AppConfig(null, "YOUR_ONEDRIVE_CLIENT_ID", "YOUR_ONEDRIVE_CLIENT_SECRET", null);
		} else if ("box".equals(service)) {
			return new AppConfig(null, "YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null);
		} else if ("adobe".equals(service)) {
			return new AppConfig(null, "YOUR_ADOBE_CLIENT_ID", "YOUR_ADOBE_CLIENT_SECRET", "YOUR_ADOBE_REDIRECT_URI");
		}
		return null;
	}

}
